/*
 * Moves collected events from the local events database to the server in gzip-compressed HTTP
 * posts. timingSendData runs forever, sleeping one submit interval per pass and then calling
 * prepareSendData, which checks free memory and network type to pick a request cap.
 * ContinuedOrNotSendData then calls immediateSendData repeatedly, and each call packs up to
 * SEND_BATCH_DATA_NUM rows into an MBasic, posts it through send/resend and deletes the sent rows
 * on success. directSendData instead posts one event on MobileDispatcher.fixedThreadPool without
 * storing it. All paths read shared settings from MobileDispatcher.mServerConfig and ConfManager.
 */
package com.ixnodor.agent.app.mobile.dataupload;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.mobile.db.EventsDatasource;
import com.ixnodor.agent.app.mobile.db.MEvent;
import com.ixnodor.agent.app.mobile.events.MBasic;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.UploadUtil;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static com.ixnodor.agent.app.mobile.dataupload.SendPolicyUtil.MEM_UNUSED_SIZE;
import static com.ixnodor.agent.app.mobile.dataupload.SendPolicyUtil.SEND_BATCH_DATA_NUM;
import static com.ixnodor.agent.app.mobile.dataupload.SendPolicyUtil.SEND_DATA_PERCENT;
import static com.ixnodor.agent.app.mobile.dataupload.SendPolicyUtil.SEND_ONCE_DATA_NUM;
import static com.ixnodor.agent.app.mobile.dataupload.SendPolicyUtil.SQLITE_DATA_NUM;

public class CommonDataUpload {
    private static final String TAG = "[IXNODOR]";
    /**
     * Prefix of every request body built in resend; the serialized MBasic is appended after
     * rumData=.
     */
    private static final String CONTENT_BASIC = "type=android&version=v2&rumData=";

    /**
     * 数据上传接口(周期性上传数据)
     */
    public static void timingSendData(EventsDatasource eventsDatasource, int notice_appupdate_is_display){
        // Counts consecutive cycles skipped because it is not free time; it is reset to 0 whenever
        // data is sent.
        int freeSendNum = 0;
        // The loop never exits; any Exception or Error is caught at the bottom, so a failure only
        // loses the current cycle.
        while (true){
            try{
                // 周期性将数据库中的数据发送到服务端
                long sleepTime;
                if(MobileDispatcher.mServerConfig != null){
                    sleepTime = MobileDispatcher.mServerConfig.submitInterval.get();
                } else{
                    sleepTime = 60;
                }

                CLog.i(TAG, "submitInterval : " + sleepTime);
                // The interval is in seconds, so the 60 default sleeps 60000 ms before each
                // attempt.
                Thread.sleep(sleepTime * 1000);

                // 判断是否支持空闲时走
                if (MobileDispatcher.mServerConfig.isFreeSend){
                    CLog.i(TAG, "Support FreeSend.");
                    // 判断是否空闲时间
                    if (UploadUtil.isFreeTime()){
                        CLog.i(TAG, "Current is FreeSend.");
                        freeSendNum = 0;
                        prepareSendData(eventsDatasource, notice_appupdate_is_display);
                    } else{
                        CLog.i(TAG, "Current is not FreeSend.");
                        // 非空闲时间连续满3个周期才发送
                        if (++freeSendNum >= 3){
                            freeSendNum = 0;
                            prepareSendData(eventsDatasource, notice_appupdate_is_display);
                        }
                    }
                } else{
                    CLog.i(TAG, "do not support FreeSend.");
                    freeSendNum = 0;
                    prepareSendData(eventsDatasource, notice_appupdate_is_display);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将数据发送到服务端
     */
    private static void prepareSendData(EventsDatasource eventsDatasource, int notice_appupdate_is_display){
        // Returns quietly without a database; otherwise any error is caught and logged here.
        if (eventsDatasource == null) return;

        try {
            // Uploads only while at least MEM_UNUSED_SIZE (1 MB) of memory is available; otherwise
            // this cycle sends nothing.
            if (EventsHolder.getAvailableMemSize() >= MEM_UNUSED_SIZE){
                // AllSend true lets ContinuedOrNotSendData keep sending until a full batch no
                // longer remains; when false, num caps the number of requests.
                boolean AllSend = true;
                int num = 1;
                // 判断是否支持非wifi分批次发送
                if (MobileDispatcher.mServerConfig.isWifiSend){
                    CLog.i(TAG, "Support WIFI.");
                    // 判断当前是否是 wifi环境
                    if (!UploadUtil.isWifiNet(MobileDispatcher.mAPPContext)) {
                        CLog.i(TAG, "Non WiFi environment, send some data.");
                        AllSend = false;
                        // 获取数据库中保存的数据条数
                        int iColumnCount = eventsDatasource.getEventsCount();
                        CLog.i(TAG, "sqlite total number = " + iColumnCount);
                        // Above the 10000-row threshold the cap removes everything beyond 40% of
                        // it, e.g. 12000 rows: (12000 + 6000 - 10000) / 20 = 400 requests, 8000
                        // rows, leaving about 4000.
                        if (iColumnCount > SQLITE_DATA_NUM){
                            // ((sqlite总量 + SQLITE数据限制的60% - SQLITE数据限制) / 每网络请求发送的条数)
                            num = (int) Math.ceil((double)(iColumnCount + SQLITE_DATA_NUM * 0.6 - SQLITE_DATA_NUM) / SEND_BATCH_DATA_NUM);
                        } else {
                            // By default 5 requests of 20 rows, which covers up to the 100 rows
                            // allowed in one go.
                            num = 5;
                            if (iColumnCount > SEND_ONCE_DATA_NUM){
                                // Sends 60% of the table when that exceeds 100 rows, e.g. 500 rows
                                // gives 300, so num = 15; 150 rows gives 90, so num stays 5.
                                int data_num = (int) Math.ceil(iColumnCount * SEND_DATA_PERCENT);
                                if (data_num > SEND_ONCE_DATA_NUM){
                                    // 发送的数据不能超过单次发送的最大条数
                                    num = (int) Math.ceil((double) (data_num) / SEND_BATCH_DATA_NUM);
                                }
                            }
                        }

                        CLog.i(TAG, "num = " + num);
                    } else {
                        CLog.i(TAG, "WiFi environment, send all data.");
                    }
                } else {
                    CLog.i(TAG, "do not support WIFI.");
                }

                // 获取数据库中条数并发送数据
                ContinuedOrNotSendData(eventsDatasource, AllSend, num, notice_appupdate_is_display);
            } else{
                CLog.w(TAG, "There is not enough available memory.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否继续发送
     * @param eventsDatasource：数据库
     * @param isSendAllData：是否全部发送数据标识
     * @param sendDataNum：发送数据网络请求的次数
     */
    private static void ContinuedOrNotSendData(EventsDatasource eventsDatasource, boolean isSendAllData, int sendDataNum, int notice_appupdate_is_display){
        // iLoopNum counts the requests made when the request cap applies.
        int iLoopNum = 0;
        boolean isContinuedSend = true;
        do{
            // The count is read again on each pass, because each successful send deletes the rows
            // it posted.
            int iColumnCount = eventsDatasource.getEventsCount();
            if (iColumnCount > 0){
                isContinuedSend = immediateSendData(eventsDatasource, notice_appupdate_is_display); // 发送数据
                // Another pass needs at least a full batch before this send and either send-all
                // mode or a count still under the cap; with sendDataNum 5 the fifth send makes
                // iLoopNum 5 and stops. A failed send ends the loop too, since the empty branch
                // keeps immediateSendData's false result.
                if (iColumnCount >= SEND_BATCH_DATA_NUM
                        && (isSendAllData || ++iLoopNum < sendDataNum)) {
                    // 数据上传成功，继续上传数据
                } else {
                    isContinuedSend = false; // 停止发送
                }
            } else {
                isContinuedSend = false; // 当前数据库中没数据
            }
        }while (isContinuedSend);
    }

    /**
     * 立即请求接口发送数据
     */
    public static boolean immediateSendData(EventsDatasource eventsDatasource, int notice_appupdate_is_display){
        // Nothing is sent without a non-empty app key.
        String mAppKey = ConfManager.mappInfo.getAppKey();
        if (mAppKey != null && !mAppKey.equals("")){
            // Each call builds a fresh MBasic, so every request carries only the rows read here.
            MBasic newInfo = EventsHolder.collectInfo();
            newInfo.is_new = notice_appupdate_is_display;

            //get num data from sqlite database for submit once a time
            long id = getSubmitDataFromDB(eventsDatasource, newInfo, SEND_BATCH_DATA_NUM);
            // An id of 0 means no rows were read; true is returned as if the send had worked, and
            // the caller's recount then stops the loop.
            if (id <= 0){
                // 发送数据为空
                return true;
            }

            // 基础信息上传
            newInfo.is_tracking = true;
            // send tries up to three times; on success the rows are deleted using the highest _id
            // of the batch.
            if (send(newInfo)){
                // 发送成功，删除数据
                eventsDatasource.deleteCommentsById(id);
                return true;
            } else{
                // Once every attempt has failed, rows older than the save interval are purged
                // (seconds × 1000 subtracted from the current time in ms), and false ends the
                // caller's loop.
                CLog.w(TAG, "Failed to send data.");
                // 网络出现异常，删除过期数据
                eventsDatasource.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli() - (ConfManager.mgeneral.getSaveIntervalSeconds()*1000));
            }
        } else{
            CLog.w(TAG, "Ixnodor Appkey is null and data is not sent.");
            // appkey 为 null，删除失效数据
            eventsDatasource.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli() - (ConfManager.mgeneral.getSaveIntervalSeconds()*1000));
        }

        return false;
    }

    /**
     * 立即请求接口发送数据
     * @param eventsDatasource：数据库
     * @param type：数据类型
     * @param content：数据内容
     */
    public static void directSendData(final EventsDatasource eventsDatasource, final String type, final String content, final int notice_appupdate_is_display){
        // The work runs on the shared pool, so the caller is not blocked by network I/O.
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                try{
                    // Empty or null content is dropped without a request.
                    if (content == null || content.equals("")) {
                        CLog.w(TAG, "Data content is empty.");
                        return;
                    }

                    String mAppKey = ConfManager.mappInfo.getAppKey();
                    if (mAppKey != null && !mAppKey.equals("")){
                        final MBasic newInfo = EventsHolder.collectInfo();
                        newInfo.is_new = notice_appupdate_is_display;
                        // The request carries only this one event; it is never written to the
                        // database.
                        newInfo.addList(newInfo, type, content);

                        newInfo.is_tracking = true;
                        // Only a single resend attempt is made here, unlike the three in send.
                        if (!resend(newInfo)){
                            CLog.w(TAG, "Failed to send data.");
                            // 网络出现异常，删除失效的数据
                            eventsDatasource.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli() - (ConfManager.mgeneral.getSaveIntervalSeconds()*1000));
                        }
                    } else{
                        CLog.w(TAG, "Ixnodor Appkey is null and data is not sent.");
                        // appkey 为 null，删除失效的数据
                        eventsDatasource.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli() - (ConfManager.mgeneral.getSaveIntervalSeconds()*1000));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        MobileDispatcher.fixedThreadPool.execute(runnable);
    }

    /**
     * 数据发送
     */
    private static boolean send(MBasic info){
        boolean isSuccess = false;
        // Stops at the first success, so at most three posts are made.
        for (int i = 1; i <= 3; i++){
            if (!isSuccess){
                isSuccess = resend(info);
            } else{
                break;
            }
        }

        return isSuccess;
    }

    /**
     * 数据重新发送
     */
    private static boolean resend(MBasic info){
        // A null connection from DataUpload counts as a failed send.
        HttpURLConnection conn = DataUpload.getCommonConn();
        if (conn == null){
            return false;
        } else{
            try {
                String param = CONTENT_BASIC + info.toString();
                // The body is gzip-compressed, and this header tells the server to decompress it.
                conn.setRequestProperty("Content-Encoding", "gzip");
                OutputStream out = conn.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(out)));
                bw.write(param);
                bw.flush();
                // Closing the writer finishes the gzip stream, so the body is complete before the
                // response is read.
                bw.close();
                out.close();
                // The response is read to the end and discarded; HttpURLConnection throws here on
                // an error status, which sends control to the catch and returns false.
                InputStream is = conn.getInputStream();
                while(is.read() != -1);
                is.close();
                conn.disconnect();
                CLog.i(TAG, "Data is submitted successfully.");
                CLog.i(TAG, "Data Info : " + info.toString());

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // The connection is closed on failure too, so no socket is left open before the
                // next retry.
                conn.disconnect();
            }
        }

        return false;
    }

    /**
     * get num data from sqlite database for submit once a time
     */
    private static long getSubmitDataFromDB(EventsDatasource eventsDatasource, MBasic newInfo, int SEND_DATA_NUM) {
        // Returns the largest _id among the rows read, or 0 if there were none, and appends each
        // row's type and event to newInfo.
        long id = 0;
        List<MEvent> myarray = eventsDatasource.getEvents(SEND_DATA_NUM);
        if (myarray.size() > 0){
            for(int i=0; i<myarray.size(); i++){
                MEvent mbean = myarray.get(i);
                if (mbean.get_id() > id){
                    id = mbean.get_id();
                }

                newInfo.addList(newInfo, mbean.getType(), mbean.getEvent());
            }
        }

        return id;
    }
}
