package com.tencent.tauth;

/**
 * Stand-in for the QQ Connect SDK (the QQ sign-in service is not served): the answer of a QQ call.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
