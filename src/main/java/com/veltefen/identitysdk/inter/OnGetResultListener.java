/*
 * Delivers either a ResultBean on success or a ResultErrorBean on failure.
 */
package com.veltefen.identitysdk.inter;

import com.veltefen.identitysdk.bean.ResultBean;
import com.veltefen.identitysdk.bean.ResultErrorBean;

public interface OnGetResultListener {
    void onSuccess(ResultBean bean);

    void onFailed(ResultErrorBean bean);
}
