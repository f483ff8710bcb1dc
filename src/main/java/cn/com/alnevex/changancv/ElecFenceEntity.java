package cn.com.alnevex.changancv;

import java.io.Serializable;

/**
 * One electronic fence: a circle of distance metres around point ("lng,lat"), with a warning type
 * ("inwarn"/"outwarn"), the phone to warn, and its status ("ACTIVE"/"INACTIVE"). The page's fence
 * list items carry these field names.
 */
public class ElecFenceEntity implements Serializable {
    private String fenceId;
    private String fenceName;
    private int distance;
    private String point;
    private String notifyPhone;
    private String notifyType;
    private String status;

    public String getFenceId() {
        return fenceId;
    }

    public void setFenceId(String fenceId) {
        this.fenceId = fenceId;
    }

    public String getFenceName() {
        return fenceName;
    }

    public void setFenceName(String fenceName) {
        this.fenceName = fenceName;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getNotifyPhone() {
        return notifyPhone;
    }

    public void setNotifyPhone(String notifyPhone) {
        this.notifyPhone = notifyPhone;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
