/*
 * Reports an AuthenSignBean on success, a failure code string, or an error without detail.
 */
package com.veltefen.identitysdk.inter;

import com.veltefen.identitysdk.bean.AuthenSignBean;

public interface AuthenSignCallback {
    void onError();

    void onSuccess(AuthenSignBean bean);

    void onFailed(String code);
}
