/*
 * Request bean with app_id, biz_type and biz_time prefilled; unlike the sibling beans, it has no
 * sequence_id and leaves transactioncode and registrationid to setters. Only some fields have
 * getters, but SignUtils.collectFields reads all declared fields, so registrationid and
 * transactioncode are still signed once set.
 */
package com.veltefen.identitysdk.bean.api;

import com.veltefen.identitysdk.common.DateUtils;
import com.veltefen.identitysdk.common.FlowConstants;

public class ApiZxing {
    private String app_id;
    private String appeidcode;
    private String biz_time;
    private String biz_type;
    private String registrationid;
    private String sign;
    private String transactioncode;

    /**
     * transactioncode is not defaulted here, so it is absent from the signed string unless
     * setTransactioncode is called.
     */
    public ApiZxing() {
        this.app_id = FlowConstants.MOBILE_ENCRYPT_KEY;
        this.biz_type = FlowConstants.CODE_NOT_SUPPORTED;
        this.biz_time = DateUtils.currentTimestamp();
    }

    public String getApp_id() {
        return this.app_id;
    }

    public String getAppeidcode() {
        return this.appeidcode;
    }

    public String getBiz_time() {
        return this.biz_time;
    }

    public String getBiz_type() {
        return this.biz_type;
    }

    public String getSign() {
        return this.sign;
    }

    public void setApp_id(String appId) {
        this.app_id = appId;
    }

    public void setAppeidcode(String appEidCode) {
        this.appeidcode = appEidCode;
    }

    public void setBiz_time(String biz_time) {
        this.biz_time = biz_time;
    }

    public void setBiz_type(String biz_type) {
        this.biz_type = biz_type;
    }

    public void setRegistrationid(String registrationid) {
        this.registrationid = registrationid;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTransactioncode(String transactioncode) {
        this.transactioncode = transactioncode;
    }
}
