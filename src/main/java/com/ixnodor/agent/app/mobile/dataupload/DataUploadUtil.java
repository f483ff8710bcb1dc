/*
 * Sends each collected event down one of three paths chosen by SendPolicyUtil: store it for
 * periodic upload, post it at once, or drop it.
 */
package com.ixnodor.agent.app.mobile.dataupload;

import com.ixnodor.agent.app.mobile.db.EventsDatasource;

public class DataUploadUtil {
    // 将数据写入数据库
    public static void dbinsert(final EventsDatasource eventsDatasource, final String type, final String content, final int notice_appupdate_is_display, final long collection_time){
        // Policy 1 stores the event with its collection time; policy 2 posts it directly because
        // storage is low; policy 3 drops it.
        switch(SendPolicyUtil.getSendPolicyType()){
            case 1:
                eventsDatasource.insert(content, type, collection_time);
                break;
            case 2:
                // 立即发送数据
                CommonDataUpload.directSendData(eventsDatasource, type, content, notice_appupdate_is_display);
                break;
            default:
                // 数据不进行处理，什么也不做
                break;
        }
    }

    // 立即发送实时数据信息
    public static boolean submitLiveData(String content){
        // Live data goes out immediately unless memory and storage are both low (policy 3).
        switch(SendPolicyUtil.getSendPolicyType()){
            case 3:
                // 当前可用内存及剩余空间都不足，不进行数据上传
                return false;
            default:
                //Live Data Submit
                return LiveDataUpload.directSendLiveData(content);
        }
    }
}
