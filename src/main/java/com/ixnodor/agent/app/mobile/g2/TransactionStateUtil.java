package com.ixnodor.agent.app.mobile.g2;

import android.webkit.WebViewClient;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class TransactionStateUtil {
    /**
     * Gives a failed call the code WebViewClient uses for the same failure, so app calls and page
     * loads share one set of network error codes.
     */
    public static void setErrorCodeFromException(TransactionState transactionState, Exception e) {
        int code = WebViewClient.ERROR_UNKNOWN;
        if (e instanceof UnknownHostException) {
            code = WebViewClient.ERROR_HOST_LOOKUP;
        } else if (e instanceof SocketTimeoutException) {
            code = WebViewClient.ERROR_TIMEOUT;
        } else if (e instanceof ConnectException) {
            code = WebViewClient.ERROR_CONNECT;
        } else if (e instanceof SSLException) {
            code = WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
        }
        transactionState.setErrorCode(code);
    }
}
