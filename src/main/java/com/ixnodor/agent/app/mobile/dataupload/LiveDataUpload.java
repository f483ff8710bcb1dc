/*
 * Posts one live-data string at once over the live connection from DataUpload, gzip-compressed,
 * with no retry or local storage, and returns whether the post succeeded.
 */
package com.ixnodor.agent.app.mobile.dataupload;

import com.ixnodor.agent.app.log.CLog;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

public class LiveDataUpload {
	private static final String TAG = "[IXNODOR]";

	public static boolean directSendLiveData(String content) {
		HttpURLConnection conn = DataUpload.getLiveConn();
		if (conn == null){
			return false;
		} else{
			try {
				// The content is sent as is, with no form prefix, unlike the periodic upload.
				conn.setRequestProperty("Content-Encoding", "gzip");
				OutputStream out = conn.getOutputStream();
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(out)));
				bw.write(content);
				bw.flush();
				bw.close();
				out.close();
				// Reading the response to the end confirms the post; an error status throws and
				// leads to false.
				InputStream is = conn.getInputStream();
				while(is.read() != -1);
				is.close();
				conn.disconnect();
				CLog.i(TAG, "Live Data is submitted successfully.");
				CLog.i(TAG, "Live Data Info : " + content);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				conn.disconnect();
			}

			return false;
		}
	}
}
