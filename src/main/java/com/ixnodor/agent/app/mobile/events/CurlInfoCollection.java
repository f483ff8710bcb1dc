/*
 * Runs a socket server on the loopback address that takes one text record per connection, parses
 * it into an MRequest and stores it through MobileDispatcher.dbinsert. Starting this object as a
 * thread runs the server. After each accept it checks MobileDispatcher.mServerConfig, and it shuts
 * the listener down once no config exists or curl collection is off.
 */
package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.log.CLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class CurlInfoCollection extends Thread {
    public static final int PORT = 26789;

    @Override
    public void run() {
        initSocketServer();
    }

    public void initSocketServer() {
        byte[] buffer = new byte[1024];
        Arrays.fill(buffer, (byte) ' ');
        try {
            ServerSocket serverSocket = new ServerSocket(PORT, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            while (true) {
                Socket incoming = serverSocket.accept();
                if (incoming == null) {
                    CLog.d("[IXNODOR]", "socket is null now.");
                    return;
                }
                // The check runs only after accept returns, so turning collection off takes effect
                // when the next connection arrives.
                if (null == MobileDispatcher.mServerConfig || !MobileDispatcher.mServerConfig.isOpenCurl) {
                    CLog.d("[IXNODOR]", "Curl collector is closing.");
                    if (serverSocket.isBound() && !serverSocket.isClosed()) {
                        serverSocket.close();
                        break;
                    }
                }
                // A connection that fails or can't be parsed is dropped alone; the next one is served.
                try {
                    InputStream inputStream = incoming.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    // Reading stops when read returns -1 at end of stream, so a sender must close
                    // its side to end the record; one connection carries one record.
                    int len = inputStream.read(buffer);
                    while (len > 0) {
                        sb.append(new String(buffer, 0, len).trim());
                        Arrays.fill(buffer, (byte) ' ');
                        len = inputStream.read(buffer);
                    }
                    if (sb != null && sb.length() > 0) {
                        MRequest request = parseMRequest(sb.toString().trim());
                        if (request != null) {
                            MobileDispatcher.dbinsert(request.toString(), "requests", request, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    incoming.close();
                }
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            CLog.d("[IXNODOR]", e.toString());
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    // Fields are separated by ";cwsa;", each value follows a colon.
    private MRequest parseMRequest(String data) {
        MRequest request = new MRequest();
        String[] fields = data.split(";cwsa;");
        request.url = fields[0];
        // split(":")[1] takes the text between the first and second colon, so "t:12.7" gives
        // "12.7", which is truncated to 12. fields[1] is never read. A missing index or a bad
        // number throws, and that drops only this connection.
        request.first_packet_time = (int) Double.parseDouble(fields[2].split(":")[1]);
        request.is_error = Integer.parseInt(fields[3].split(":")[1]);
        request.receive = Integer.parseInt(fields[4].split(":")[1]);
        request.response_time = (int) Double.parseDouble(fields[5].split(":")[1]);
        request.send = Integer.parseInt(fields[6].split(":")[1]);
        request.execute_time = Double.valueOf(fields[7].split(":")[1]).longValue();
        request.error_type = fields[9].split(":")[1];
        // Network errors get a prefix, so a code field "c:28" is stored as "curl_28". HTTP errors
        // keep the raw value, and any other error type leaves error_code unset.
        if (request.is_error == 1 && request.error_type.equals("network")) {
            request.error_code = "curl_" + fields[8].split(":")[1];
        }
        if (request.is_error == 1 && request.error_type.equals("http")) {
            request.error_code = fields[8].split(":")[1];
        }
        request.httpMethod = fields[10].split(":")[1];
        return request;
    }
}
