/*
 * Holds the paged message-list reply as plain public fields that Gson fills by matching JSON keys
 * to field names.
 */
package cn.com.alnevex.database;

/**
 * The back end's reply to pageReceiverInfoByTime, read with Gson:
 * {"status_code":0,"data":{"content":[messages],"totalPages":n}}.
 */
public class ICarMessageInfo {
    /**
     * Field names are the JSON keys, so they must keep their exact spelling, underscores included,
     * or Gson leaves them at their defaults.
     */
    public int status_code;
    public Data data;

    /**
     * Holds one page of results. content is null when the key is absent, and totalPages then stays
     * 0.
     */
    public static class Data {
        public MesageInfo[] content;
        public int totalPages;
    }

    /** One message; the fields are the columns of the message_center table. */
    public static class MesageInfo {
        public String id;
        public String createdAt;
        public String updatedAt;
        public String createdBy;
        public String updatedBy;
        public String trackUserId;
        public String stubId;
        public String realReceiverId;
        public int actionType;
        public int readStatus;
        public int infoStatus;
        public String infoTypeFullPath;
        public String infoTypeFullName;
        public String infoTypeImg;
        public String infoTypeName;
        public String jumpParam;
        public String infoTypeId;
        public String content;
        public String senderId;
        public String fromSystem;
        public String senderName;
        public String summary;
        public String title;
        public String titleImg;
        public String delFlag;
    }
}
