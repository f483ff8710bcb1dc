package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.HashMap;
import java.util.Map;

/**
 * What the agent learns about one HTTP call, from its start to end(); MobileDispatcher turns it
 * into a "requests" row.
 */
public class TransactionState {
    public boolean isAddHeader = false;
    public String IXNODOR_REQUEST_INFO;
    public String url;
    public String httpMethod;
    public long startTimeMicro;
    public long startTime;
    public long endTime;
    public long bytesSent;
    public long bytesReceived;
    public int statusCode;
    /** 1 when the server traced the call, 0 when it said no, -1 when it did not say. */
    public int requestTrace = -1;
    public String appData;
    /** A network failure's code, 0 when there was none. */
    public int errorCode;
    public String responseBody;
    public Map<String, String> responseHeadersMap = new HashMap<String, String>();
    public StackTraceElement[] threadStack;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public void setRequestTrace(int requestTrace) {
        this.requestTrace = requestTrace;
    }

    public void setAppData(String appData) {
        this.appData = appData;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Stamps the end of the call.
     */
    public void end() {
        endTime = IxnodorTimer.getIxnodorTimeMilli();
    }
}
