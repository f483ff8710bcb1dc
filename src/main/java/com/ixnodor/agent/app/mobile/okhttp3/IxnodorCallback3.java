package com.ixnodor.agent.app.mobile.okhttp3;

import com.ixnodor.agent.app.mobile.g2.TransactionState;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The app's callback of an enqueued call, with the call recorded on the way: the app gets the
 * same response (or failure) it would get without the agent.
 */
public class IxnodorCallback3 implements Callback {
    private final Callback impl;
    private final TransactionState transactionState;

    public IxnodorCallback3(Callback impl, TransactionState transactionState) {
        this.impl = impl;
        this.transactionState = transactionState;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Okhttp3Injector.okhttpError(transactionState, e);
        impl.onFailure(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        impl.onResponse(call, Okhttp3Injector.inspectAndInstrumentResponse(transactionState, response));
    }
}
