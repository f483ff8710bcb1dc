/*
 * Builds a new SchemeRegistry on each call, mapping http to plain sockets and https to Apache's
 * default SSL socket factory.
 */
package com.tallalix.zxing.utils;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The schemes the app's loopj clients use: http on 80, https on 443.
 */
public class getSchemeRegistrys {
    public static SchemeRegistry getSchemeRegistry() {
        SchemeRegistry registry = new SchemeRegistry();
        // A scheme's port is the default used when a URL names none.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }
}
