/*
 * Serializable log bean whose constructor takes type and message and prefills the shared app_id,
 * sequence_id, transactioncode, biz_type and biz_time values, while appeidcode, error_code and
 * sign are set afterwards.
 */
package com.veltefen.identitysdk.bean.api;

import com.veltefen.identitysdk.common.DateUtils;
import com.veltefen.identitysdk.common.FlowConstants;

import java.io.Serializable;

public class ApiLog implements Serializable {
    private String app_id;
    private String appeidcode;
    private String biz_time;
    private String biz_type;
    private String error_code;
    private String message;
    private String sequence_id;
    private String sign;
    private String transactioncode;
    private String type;

    /**
     * A null type or message is accepted; SignUtils.collectFields skips null fields, so such a
     * field drops out of the signed string instead of appearing as an empty pair.
     */
    public ApiLog(String type, String message) {
        this.app_id = FlowConstants.MOBILE_ENCRYPT_KEY;
        this.sequence_id = FlowConstants.PENDING_CODE;
        this.transactioncode = FlowConstants.TRANSACTION_CODE;
        this.biz_type = FlowConstants.CODE_NOT_SUPPORTED;
        this.biz_time = DateUtils.currentTimestamp();
        this.type = type;
        this.message = message;
    }

    public String getAppeidcode() {
        return this.appeidcode;
    }

    public String getError_code() {
        return this.error_code;
    }

    public String getSign() {
        return this.sign;
    }

    public void setAppeidcode(String appeidcode) {
        this.appeidcode = appeidcode;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
