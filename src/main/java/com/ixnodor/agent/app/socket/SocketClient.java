/*
 * Queues strings and writes each one as a line over a TCP socket to the recording server set in
 * ConfManager, only while recording is enabled. getInstance creates one cached instance, whose
 * constructor starts a worker thread that connects and then sends queued items in order. Callers
 * fill the shared list through addListData and the worker drains it. initSocket connects lazily,
 * and a write error clears socket, writer and reader so the next send connects again.
 */
package com.ixnodor.agent.app.socket;

import com.ixnodor.agent.app.conf.ConfManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SocketClient {
    private static SocketClient socketClient;
    private Socket socket = null;
    private InetAddress addr = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;
    /**
     * Shared by callers of addListData and the worker thread; the synchronized wrapper makes each
     * single add, get or remove atomic.
     */
    private List<String> lists = Collections.synchronizedList(new ArrayList<String>());

    class SocketThread implements Runnable {

        @Override
        public void run() {
            initSocket();
            // Keeps draining queued data to the socket
            while (true) {
                try {
                    // The flag is read on every pass, so queued items wait while recording is off.
                    if (ConfManager.mrecord.isRecord) {
                        while (lists.size() > 0) {
                            // The head is read, sent, then removed. sendData catches its own
                            // exceptions, so the item is removed even when nothing was written.
                            String data = lists.get(0).toString();
                            sendData(data);
                            lists.remove(0);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private SocketClient() {
        // With recording off at creation, no worker starts, and the cached instance never starts
        // one later.
        if (ConfManager.mrecord.isRecord) {
            SocketThread socketThread = new SocketThread();
            try {
                Thread t1 = new Thread(socketThread);
                t1.start();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the host once and opens a socket only when none exists; a failure leaves the field
     * null so the next call tries again.
     */
    private void initSocket() {
        if (ConfManager.mrecord.isRecord) {
            if (addr == null) {
                try {
                    addr = InetAddress.getByName(ConfManager.mrecord.server_ip);
                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                    addr = null;
                }
            }
            if (socket == null) {
                try {
                    socket = new Socket(addr, ConfManager.mrecord.server_port);
                } catch (IOException e) {
                    e.printStackTrace();
                    socket = null;
                }
            }
        }
    }

    /**
     * Created on first call; the null check is repeated inside the class lock.
     */
    public static SocketClient getInstance() {
        if (socketClient == null) {
            synchronized (SocketClient.class) {
                if (socketClient == null) {
                    socketClient = new SocketClient();
                }
            }
        }
        return socketClient;
    }

    /**
     * Data is dropped when recording is off; the result is false on every path.
     */
    public boolean addListData(String data) {
        if (ConfManager.mrecord.isRecord) {
            lists.add(data);
        }
        return false;
    }

    public void sendData(String data) {
        try {
            initSocket();
            if (socket != null) {
                if (writer == null) {
                    // Autoflush is on, so each println is sent at once. The writer is created once
                    // per connection and then reused.
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                }
                writer.println(data);
                if (writer.checkError()) {
                    // The server dropped the connection: the next call connects anew.
                    writer.close();
                    writer = null;
                    reader = null;
                    socket = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only connects and creates the reader once per connection; no data is read here.
     */
    public void readData() {
        try {
            initSocket();
            if (socket != null) {
                if (reader == null) {
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
