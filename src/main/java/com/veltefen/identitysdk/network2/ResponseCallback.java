/*
 * Receives the outcome of an HTTP post; onFailure carries no error detail.
 */
package com.veltefen.identitysdk.network2;

public interface ResponseCallback {

    void onSuccess(String result);

    void onFailure();
}
