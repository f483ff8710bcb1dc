/*
 * Runs a socket server on the loopback address that receives live-stream metrics, one text message
 * per connection. The accept thread only reads the text; parsing and upload run as tasks on
 * MobileDispatcher.fixedThreadPool. A message has four "&&"-separated sections: stream properties,
 * playback statistics, errors and buffering records. These are parsed into an MLiveEvent, filled
 * in with app, device and user fields, and sent through DataUploadUtil.submitLiveData. rID and
 * sess_id are shared by the pool tasks and are read and updated under a lock on this instance.
 */
package com.ixnodor.agent.app.mobile.events;

import android.os.Build;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.mobile.dataupload.DataUploadUtil;
import com.ixnodor.agent.app.util.StringUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class LiveInfoCollection extends Thread {
    public static final int PORT = 26791;
    public static long preSendTime = 0;
    /**
     * Reused while MSession.getSessionId() still equals sess_id, and replaced by a new
     * StringUtil.getUniqueID() when the session changes, so events from one session share an rID.
     */
    public String rID = "";
    public String sess_id = "-1";

    @Override
    public void run() {
        initSocketServer();
    }

    public void initSocketServer() {
        CLog.i("[IXNODOR]", "Start Live Server Socket.");
        byte[] buffer = new byte[1024];
        Arrays.fill(buffer, (byte) ' ');
        try {
            // Only processes on the same device can connect. A bind failure, such as the port
            // already being in use, is caught below and ends the thread.
            ServerSocket serverSocket = new ServerSocket(PORT, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            while (true) {
                Socket incoming = serverSocket.accept();
                if (incoming == null) {
                    CLog.d("[IXNODOR]", "live socket is null now.");
                    return;
                }
                // A connection that fails is dropped alone; the next one is served.
                try {
                    InputStream inputStream = incoming.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    // Reading stops when read returns -1 at end of stream, so the sender must
                    // close its side to end a message.
                    int len = inputStream.read(buffer);
                    while (len > 0) {
                        sb.append(new String(buffer, 0, len).trim());
                        Arrays.fill(buffer, (byte) ' ');
                        len = inputStream.read(buffer);
                    }
                    if (sb != null && !sb.equals("")) {
                        parseLiveData(sb.toString().trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    incoming.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CLog.d("[IXNODOR]", e.toString());
        } catch (Error err) {
            err.printStackTrace();
        }
    }

    private void parseLiveData(final String data) {
        try {
            CLog.i("[IXNODOR]", "Live origin data : " + data);
            // The Thread object is only handed to execute as a Runnable, so its body runs on a
            // pool thread and this socket loop can accept the next connection at once.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    MLiveEvent liveEvent = LiveInfoCollection.this.parse(data);
                    if (liveEvent != null) {
                        liveEvent.basic_a_v = EventsHolder.versionName();
                        liveEvent.basic_ak = ConfManager.mappInfo.getAppKey();
                        liveEvent.basic_dv = Build.BRAND + " " + Build.MODEL;
                        liveEvent.basic_fm = EventsHolder.getAccess();
                        // Several pool tasks can run at once, so comparing sess_id and replacing
                        // rID must happen as one step; otherwise two events of a new session could
                        // get different rIDs.
                        synchronized (LiveInfoCollection.this) {
                            if (LiveInfoCollection.this.sess_id.equals(MSession.getSessionId())) {
                                liveEvent.basic_rID = LiveInfoCollection.this.rID;
                            } else {
                                LiveInfoCollection.this.sess_id = MSession.getSessionId();
                                LiveInfoCollection.this.rID = StringUtil.getUniqueID();
                                liveEvent.basic_rID = LiveInfoCollection.this.rID;
                            }
                        }
                        liveEvent.basic_rid = "";
                        liveEvent.basic_sv = Build.VERSION.RELEASE;
                        liveEvent.basic_uid = MobileDispatcher.uid;
                        DataUploadUtil.submitLiveData(liveEvent.toString());
                    }
                }
            });
            MobileDispatcher.fixedThreadPool.execute(thread);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
    }

    private MLiveEvent parse(String data) {
        try {
            CLog.e("[IXNODOR]", "live data : " + data);
            if (data == null || data.equals("")) {
                return null;
            }
            // split drops trailing empty strings, so "a&&b&&c&&" yields three parts and is
            // rejected like any count other than four.
            String[] datas = data.split("&&");
            if (datas == null || datas.length != 4) {
                return null;
            }
            return handleLiveData(datas);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public MLiveEvent handleLiveData(String[] datas) {
        MLiveEvent liveEvent = new MLiveEvent();
        // Checked again because this method is public and can be called without parse.
        if (datas.length != 4) {
            return null;
        }
        try {
            String[] arr = datas[0].split("\\|\\|");
            // With fewer than eight fields the stream properties keep their defaults and parsing
            // goes on. Otherwise av_rl is built from width and height, e.g. av_wh 1280 and av_ht
            // 720 give "1280x720".
            if (arr.length >= 8) {
                liveEvent.av_dt = Integer.parseInt(arr[0].toString());
                liveEvent.av_aid = Integer.parseInt(arr[1].toString());
                liveEvent.av_asr = Integer.parseInt(arr[2].toString());
                liveEvent.av_fr = Integer.parseInt(arr[3].toString());
                liveEvent.av_ht = Integer.parseInt(arr[4].toString());
                liveEvent.av_lt = Integer.parseInt(arr[5].toString());
                liveEvent.av_vid = Integer.parseInt(arr[6].toString());
                liveEvent.av_wh = Integer.parseInt(arr[7].toString());
                liveEvent.av_rl = liveEvent.av_wh + "x" + liveEvent.av_ht;
            }
            arr = datas[1].split("\\|\\|");
            if (arr.length >= 15) {
                liveEvent.c_u = Float.parseFloat(arr[0].toString());
                liveEvent.ff = Long.parseLong(arr[1].toString());
                liveEvent.fp = Long.parseLong(arr[2].toString());
                liveEvent.m_u = Float.parseFloat(arr[3].toString());
                liveEvent.pp = Integer.parseInt(arr[4].toString());
                liveEvent.n_s = Long.parseLong(arr[5].toString());
                liveEvent.et = Long.parseLong(arr[6].toString());
                liveEvent.ab = Long.parseLong(arr[7].toString());
                liveEvent.af = Integer.parseInt(arr[8].toString());
                liveEvent.dy = Long.parseLong(arr[9].toString());
                // Index 10 of the statistics section is not read.
                liveEvent.kfd = Long.parseLong(arr[11].toString());
                liveEvent.c_t = Long.parseLong(arr[12].toString());
                CLog.e("[IXNODOR]", "live data c_t : " + liveEvent.c_t);
                liveEvent.basic_ip = arr[13].toString();
                liveEvent.ll = arr[14];
                // The first seven characters of the last field are dropped. A shorter field
                // throws, and the catch below discards the whole event.
                liveEvent.ll = liveEvent.ll.substring(7);
            }
            // The literal "error" means no error entries. Otherwise each "@@" entry adds one
            // MLiveEREvent whose type is its first "||" field.
            if (!datas[2].equals("error")) {
                arr = datas[2].split("@@");
                for (int i = 0; i < arr.length; i++) {
                    String[] arrer = arr[i].split("\\|\\|");
                    MLiveEREvent erEvent = new MLiveEREvent();
                    if (arrer.length >= 1) {
                        erEvent.er_type = Integer.parseInt(arrer[0].toString());
                    }
                    liveEvent.er.add(erEvent.toString());
                }
            }
            // The literal "bk" means no buffering records, and the event is returned as parsed so
            // far.
            if (datas[3].equals("bk")) {
                return liveEvent;
            }
            arr = datas[3].split("@@");
            for (int i = 0; i < arr.length; i++) {
                String[] arrbk = arr[i].split("\\|\\|");
                // Entries with fewer than seven fields are skipped without an error.
                if (arrbk.length >= 7) {
                    MLiveBKEvent bkEvent = new MLiveBKEvent();
                    bkEvent.bk_br = Integer.parseInt(arrbk[0].toString());
                    bkEvent.bk_ct = Integer.parseInt(arrbk[1].toString());
                    bkEvent.bk_cu = Float.parseFloat(arrbk[2].toString());
                    bkEvent.bk_fr = Integer.parseInt(arrbk[3].toString());
                    bkEvent.bk_mem_used = Float.parseFloat(arrbk[4].toString());
                    bkEvent.bk_ns = Integer.parseInt(arrbk[5].toString());
                    bkEvent.bk_st = Long.parseLong(arrbk[6].toString());
                    liveEvent.bk.add(bkEvent.toString());
                }
            }
            return liveEvent;
        } catch (Exception e) {
            e.printStackTrace();
            CLog.e("[IXNODOR]", "handleLiveData exception : " + e.toString());
            return null;
        }
    }
}
