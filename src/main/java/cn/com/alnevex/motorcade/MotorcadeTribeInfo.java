/*
 * Holds the details of one tribe as string fields: its team and group ids, name, owner ids, notice
 * and destination, each with a plain getter and setter. fromJson builds an instance from a JSON
 * object and also stores it in the static data field. The most recently parsed tribe can then be
 * read anywhere through getData until another parse or setData replaces it.
 */
package cn.com.alnevex.motorcade;

import org.json.JSONException;
import org.json.JSONObject;

public class MotorcadeTribeInfo {

    public MotorcadeTribeInfo(String teamId, String extGroupId, String name, String ownerUserId, String ownerExtUserId, String notice, String destinationWgs) {
        this.teamId = teamId;
        this.extGroupId = extGroupId;
        this.name = name;
        this.ownerUserId = ownerUserId;
        this.ownerExtUserId = ownerExtUserId;
        this.notice = notice;
        this.destinationWgs = destinationWgs;
    }

    private String teamId;
    private String extGroupId;
    private String name;
    private String ownerUserId;
    private String ownerExtUserId;
    private String notice;
    private String destinationWgs;

    /**
     * Shared across the process; replaced by setData and by each successful fromJson, and left
     * unchanged when parsing fails.
     */
    private static MotorcadeTribeInfo data;

    public static MotorcadeTribeInfo getData() {
        return data;
    }

    public static void setData(MotorcadeTribeInfo data) {
        MotorcadeTribeInfo.data = data;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getExtGroupId() {
        return extGroupId;
    }

    public void setExtGroupId(String extGroupId) {
        this.extGroupId = extGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public String getOwnerExtUserId() {
        return ownerExtUserId;
    }

    public void setOwnerExtUserId(String ownerExtUserId) {
        this.ownerExtUserId = ownerExtUserId;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getDestinationWgs() {
        return destinationWgs;
    }

    public void setDestinationWgs(String destinationWgs) {
        this.destinationWgs = destinationWgs;
    }

    /**
     * All seven keys are required: getString throws when any is missing, and the catch logs the
     * error and returns null. getString turns non-string values into text, so a numeric teamId of
     * 42 comes back as "42".
     */
    public static MotorcadeTribeInfo fromJson(JSONObject jsonObject){
        try {
            String teamId = jsonObject.getString("teamId");
            String extGroupId = jsonObject.getString("extGroupId");
            String name = jsonObject.getString("name");
            String ownerUserId = jsonObject.getString("ownerUserId");
            String ownerExtUserId = jsonObject.getString("ownerExtUserId");
            String notice = jsonObject.getString("notice");
            String destinationWgs = jsonObject.getString("destinationWgs");
            MotorcadeTribeInfo info = new MotorcadeTribeInfo(teamId,extGroupId,name,ownerUserId,ownerExtUserId,notice,destinationWgs);
            MotorcadeTribeInfo.setData(info);
           // Returns the object just stored, so the result and getData refer to the same instance.
           return MotorcadeTribeInfo.getData();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }


}
