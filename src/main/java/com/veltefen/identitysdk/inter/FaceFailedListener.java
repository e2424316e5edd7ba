/*
 * Two notices without data: onRetry and onRetryFailed.
 */
package com.veltefen.identitysdk.inter;

public interface FaceFailedListener {
    void onRetry();

    void onRetryFailed();
}
