package com.ixnodor.agent.app.util;

public class CWUtil {
    /**
     * 4xx and 5xx statuses are HTTP errors.
     */
    public static boolean isHttpError(int statusCode) {
        return statusCode >= 400;
    }
}
