/*
 * Forwards each overridden HttpURLConnection method to the wrapped connection, so callers holding
 * the delegate see impl's request settings, streams, status and headers. Methods not overridden
 * here, such as setUseCaches or setInstanceFollowRedirects, run on the delegate's own inherited
 * fields and do not reach impl.
 */
package com.ixnodor.agent.app.mobile.g2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

/**
 * An HttpURLConnection that hands every call to the connection it wraps.
 */
public class HttpUrlConnectionDelegate extends HttpURLConnection {
    /**
     * The wrapped connection; it holds the real request and response state, and every override
     * reads or writes it.
     */
    private final HttpURLConnection impl;

    /**
     * super(impl.getURL()) gives the delegate the same URL, so getURL() answers as impl does; impl
     * must not be null, since getURL() is called on it before the field is set.
     */
    public HttpUrlConnectionDelegate(HttpURLConnection impl) {
        super(impl.getURL());
        this.impl = impl;
    }

    /**
     * Only impl connects; the delegate's own inherited connected flag stays false.
     */
    @Override
    public void connect() throws IOException {
        impl.connect();
    }

    @Override
    public void disconnect() {
        impl.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return impl.usingProxy();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        impl.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return impl.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        impl.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        impl.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return impl.getRequestProperty(key);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        impl.setDoOutput(doOutput);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        impl.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        impl.setReadTimeout(timeout);
    }

    /**
     * The stream belongs to impl, so writing to it and closing it act on impl's connection.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return impl.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return impl.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return impl.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return impl.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return impl.getResponseMessage();
    }

    /**
     * Inherited helpers such as getHeaderFieldInt and getHeaderFieldDate call this name lookup, so
     * they also read impl's headers.
     */
    @Override
    public String getHeaderField(String name) {
        return impl.getHeaderField(name);
    }

    /**
     * Index lookups follow impl's header order; getHeaderFieldKey with the same n gives this
     * value's key.
     */
    @Override
    public String getHeaderField(int n) {
        return impl.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return impl.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return impl.getHeaderFields();
    }

    /**
     * The int form gives -1 when impl does not know the length or the length is too large for an
     * int.
     */
    @Override
    public int getContentLength() {
        return impl.getContentLength();
    }

    @Override
    public String getContentType() {
        return impl.getContentType();
    }
}
