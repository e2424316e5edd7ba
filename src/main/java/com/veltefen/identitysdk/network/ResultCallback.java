/*
 * Receives the outcome of an asynchronous ApiClient request, typed by bean.
 */
package com.veltefen.identitysdk.network;

public interface ResultCallback<T> {

    void onSuccess();

    void onResult(T bean);

    void onFailure(String code);
}
