package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.util.StringUtil;

public class HttpInjector {
    /**
     * The id a call carries in its IXNODOR_REQUEST_INFO header; the call's record gets the same
     * id, so the server side can join its trace to it.
     */
    public static String getIxnodorHeader(TransactionState transactionState) {
        return getRequestID();
    }

    /**
     * A new request id.
     */
    public static String getRequestID() {
        return StringUtil.getUniqueID();
    }
}
