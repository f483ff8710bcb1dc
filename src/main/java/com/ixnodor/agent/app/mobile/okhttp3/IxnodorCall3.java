package com.ixnodor.agent.app.mobile.okhttp3;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpEngine;

/**
 * Ixnodor's implementation of {@link Call}. Also provides access to the OkHttpClient {@link
 * HttpEngine} that manages the HTTP request cycle invisibly.
 *
 * @see okhttp3.Call
 * @see okhttp3.internal.http.HttpEngine
 */
public class IxnodorCall3 implements Call {

    private Call impl;
    private Request request;
    private OkHttpClient client;
    /**
     * Created with the call, so reinit can fill it in; enqueue and execute hand this same instance
     * on, which ties the header id to the recorded event.
     */
    private TransactionState transactionState = new TransactionState();
    public HttpEngine engine;
    private String reqId="";

    public IxnodorCall3(OkHttpClient client, Request request) {
        this.client = client;
        // reinit must run before client.newCall so that the wrapped call is built from the request
        // carrying the added headers. reinit also sets reqId.
        this.request = reinit(request);
        this.impl = client.newCall(this.request);
    }

    private Request reinit(Request request){
        if(request == null)
            return request;
        Request.Builder builder = request.newBuilder();
        // The id is taken even when no header is added, and it is stored on the transaction below
        // either way.
        reqId = HttpInjector.getIxnodorHeader(transactionState);
        if (MobileDispatcher.mServerConfig != null&&StringUtil.isAddHeader(MobileDispatcher.mServerConfig.isAddHttpHeader,request.url().toString(),
                MobileDispatcher.mServerConfig.httpDomainMap)== true) {
            // The same id goes out under two header names. isAddHeader later tells
            // inspectAndInstrumentResponse to look for the trace headers in the reply.
            builder.addHeader("IXNODOR_REQUEST_INFO", reqId);
            builder.addHeader("CLOUDWISEREQUESTINFO", reqId);
            transactionState.isAddHeader = true;
        }
        try {
            transactionState.IXNODOR_REQUEST_INFO = reqId;
            String sUrl = request.url().toString();
            String url=(sUrl==null?"":sUrl);
            transactionState.setUrl(url);
            String method = request.method();
            transactionState.setHttpMethod(method==null?"":method);
            // Both counters start at zero. The received count is set only when the response is
            // inspected.
            transactionState.setBytesSent(0);
            transactionState.setBytesReceived(0);
            try {
                if (request.body() != null) {
                    transactionState.setBytesSent(request.body().contentLength());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            CLog.e("[IXNODOR]","reinit--------Error : "+e.toString());
        }
        // Built from request.newBuilder(), so the returned request has the added headers and the
        // passed-in request is left unchanged.
        return builder.build();
    }

    /**
     * Attempts to cancel the HTTP request represented by this call.
     */
    public void cancel() {
        this.impl.cancel();
    }

    /**
     * Creates a {@link IxnodorCallback3} and uses it to enqueue the {@link OkHttpClient} request.
     *
     * @see IxnodorCallback3
     */
    public void enqueue(Callback responseCallback) {
        // The wrapper gets the same transactionState, so asynchronous results are recorded against
        // this call.
        transactionState.startTimeMicro = IxnodorTimer.getIxnodorTimeMilli();
        transactionState.startTime = transactionState.startTimeMicro;
        IxnodorCallback3 ixnodorCB = new IxnodorCallback3(responseCallback, this.transactionState);
        this.impl.enqueue(ixnodorCB);
    }

    /**
     * Enqueues the request on the wrapped call through reflection, passing the callback on
     * without instrumentation.
     */
    public void enqueue(Callback responseCallback, boolean forWebSocket) {
        try {
            // Any Throwable from the lookup or the invoke is printed and not rethrown.
            Class<?> RealCall = Class.forName("okhttp3.RealCall");
            Method method = RealCall.getDeclaredMethod("enqueue", Callback.class, boolean.class);
            method.setAccessible(true);
            method.invoke(impl, responseCallback, forWebSocket);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Synchronously sends the HTTP request represented by this call then instruments and returns the
     * HTTP response.
     *
     * @throws IOException if the request could not be executed due to cancellation, a connectivity
     *                     problem or timeout.
     */
    public Response execute() throws IOException {
        // The start time is stamped before the wrapped call runs, and the same value goes into
        // both fields.
        transactionState.startTimeMicro = IxnodorTimer.getIxnodorTimeMilli();
        transactionState.startTime = transactionState.startTimeMicro;
        Response response = null;
        try {
            response = this.impl.execute();
        } catch (IOException e) {
            try {
                // Failures while recording the error are ignored, so the caller always gets the
                // original IOException.
                Okhttp3Injector.okhttpError(transactionState, e);
            } catch (Exception e2) {
            }
            throw e;
        }
        return Okhttp3Injector.inspectAndInstrumentResponse(transactionState, response);
    }

    /**
     * Returns true if the request has already been executed.
     */
    public boolean isExecuted() {
        return impl.isExecuted();
    }

    /**
     * Returns true if {@link #cancel()} was called before the call could be executed.
     */
    public boolean isCanceled() {
        return impl.isCanceled();
    }

    /**
     * Returns the HTTP request of the wrapped call.
     */
    public Request request() {
        return impl.request();
    }

    /**
     * Reads the engine field of the wrapped call through reflection.
     */
    public void getField(){
        Field field;
        try {
            Class<?> RealCall = Class.forName("okhttp3.RealCall");
            field = RealCall.getDeclaredField("engine");
            field.setAccessible(true);
            // If reflection fails, engine keeps its previous value, which is null unless set
            // before.
            engine = (HttpEngine) field.get(impl);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Okhttp3Injector.getCall uses this to unwrap the inner call.
     */
    public Call getCall(){
        return this.impl;
    }
}
