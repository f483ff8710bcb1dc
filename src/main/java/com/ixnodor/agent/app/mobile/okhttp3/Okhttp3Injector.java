package com.ixnodor.agent.app.mobile.okhttp3;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpUrlConnectionDelegate;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.mobile.g2.TransactionStateUtil;
import com.ixnodor.agent.app.util.CWUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @see okhttp3.Call
 * @see okhttp3.OkHttpClient
 * @see okhttp3.Request
 * @see okhttp3.Response
 */
public class Okhttp3Injector {

    /**
     * Wraps the target request in a {@link IxnodorCall3 } when the factory is an
     * {@link OkHttpClient}; other factories create the call themselves.
     *
     * @see okhttp3.Call.Factory#newCall(Request)
     * @see OkHttpClient#newCall(Request)
     */

    public static Call newCall(Call.Factory factory,Request request){
        // Only an OkHttpClient is wrapped, because IxnodorCall3 needs the client to build its
        // inner call.
        if(factory instanceof OkHttpClient){
            return new IxnodorCall3((OkHttpClient) factory,request);
        }
        return factory.newCall(request);
    }

    public static Call newCall(OkHttpClient client, Request request) {
        return new IxnodorCall3(client, request);
    }

    /**
     * Creates a {@link HttpUrlConnectionDelegate} from the target OkHttpClient and URL.
     *
     * @see OkUrlFactory#open(URL)
     */
    public static HttpURLConnection open(OkUrlFactory factory, URL url) {
        return new HttpUrlConnectionDelegate(factory.open(url));
    }

    /**
     * Finishes populating a {@link TransactionState} with data from the target {@link Response}, then
     * returns an instrumented {@link Response} that can be consumed by the application.
     *
     * @see okhttp3.Response
     * @see Response#body()
     */
    public static Response inspectAndInstrumentResponse(TransactionState transactionState,
                                                        Response response) {

        try {
            boolean shouldLogBodyString = false;
            long size = 0L;

            // Trace headers are read only when the request carried the id header. IXNODOR_TRACE
            // is checked first, and CLOUDWISETRACE only when the first is missing or empty. "true"
            // gives 1 and any other non-empty value gives 0. If both are missing, the trace is
            // left unset.
            if(transactionState.isAddHeader){
                String s = response.header("IXNODOR_TRACE");
                if(s !=null && !s.equals("")){
                    transactionState.setRequestTrace(s.equals("true")?1:0);
                }else{
                    s  = response.header("CLOUDWISETRACE");
                    if(s != null && !s.equals(""))
                        transactionState.setRequestTrace((s.equals("true"))?1:0);
                }
            }

            String appData = response.header("X-ixnodor-App-Data");
            if (appData != null && !"".equals(appData)) {
                transactionState.setAppData(appData);
            }
            int statusCode = response.code();
            transactionState.setStatusCode(statusCode);

            // For error status codes the headers, the current stack and the body text are also
            // captured.
            if (CWUtil.isHttpError(statusCode)) {
                shouldLogBodyString = true;
            }
            if (shouldLogBodyString) {
                try {
                    if (response.headers().size() > 0) {
                        // The map is cleared first so headers from an earlier fill are not mixed
                        // in.
                        transactionState.responseHeadersMap.clear();
                        for (String header : response.headers().names()) {
                            transactionState.responseHeadersMap.put(header, response.header(header));
                        }
                    }
                    transactionState.threadStack = Thread.currentThread().getStackTrace();
                    ResponseBody originBody = response.body();
                    // bytes() consumes the original body, so the response is rebuilt around an
                    // in-memory copy that the caller then reads. A non-zero size here skips the
                    // measuring block below.
                    byte[] bytes = originBody.bytes();
                    size = bytes.length;
                    ResponseBody copyBody = ResponseBody.create(originBody.contentType(), bytes);
                    response = response.newBuilder().body(copyBody).build();
                    transactionState.responseBody = new String(bytes);
                } catch (Exception ex) {
                }
            }
            try {
                // contentLength is used when it is known. For example, a header of 512 gives size
                // 512 without reading. For -1 (unknown) or 0, the whole body is read into memory
                // to measure it.
                if (size <= 0 && response.body() != null) {
                    size = response.body().contentLength();
                    if(size<=0){
                        // Unknown length: read the body to measure it and hand back a copy
                        ResponseBody originBody = response.body();
                        byte[] bytes = originBody.bytes();
                        size = bytes.length;
                        ResponseBody copyBody = ResponseBody.create(originBody.contentType(), bytes);
                        response = response.newBuilder().body(copyBody).build();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // If measuring failed with size still negative, bytesReceived keeps the 0 set in
            // reinit.
            if (size >= 0) {
                transactionState.setBytesReceived(size);
            }
            // end() runs before dispatch so the event carries the finish time.
            transactionState.end();

            MobileDispatcher.insertHttpEvent(transactionState);
        } catch (Exception ex) {
            CLog.e("[IXNODOR]","-------"+ex.toString());
        }catch (Error err){
            err.printStackTrace();
        }
        // If a body copy was made above, the rebuilt response carries that copy.
        return response.newBuilder().build();
    }


    /**
     * Records a failed request in the {@link TransactionState} and dispatches it.
     */
    public static void okhttpError(TransactionState transactionState, Exception exception) {
        try {
            // The error code is set before end() and dispatch. Failures are swallowed so the
            // caller can rethrow its own exception.
            TransactionStateUtil.setErrorCodeFromException(transactionState, exception);
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState, exception);
        } catch (Exception ex) {
            // Pass, not much to do here
        }
    }

    public static Call getCall(Call call){
        // Calls that are not IxnodorCall3 are returned unchanged.
        if(call instanceof IxnodorCall3){
            return ((IxnodorCall3)call).getCall();
        }
        return call;
    }
}
