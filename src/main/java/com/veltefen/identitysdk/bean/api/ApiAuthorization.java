/*
 * Serializable request bean carrying image, mobile and name alongside the common app_id,
 * sequence_id, transactioncode, biz_type and biz_time, which the constructor fills from
 * FlowConstants and DateUtils. Fields without getters or setters, such as transactioncode, still
 * reach the signed string because SignUtils.collectFields reads declared fields directly.
 */
package com.veltefen.identitysdk.bean.api;

import com.veltefen.identitysdk.common.DateUtils;
import com.veltefen.identitysdk.common.FlowConstants;

import java.io.Serializable;

public class ApiAuthorization implements Serializable {
    private String app_id;
    private String appeidcode;
    private String biz_time;
    private String biz_type;
    private String image;
    private String mobile;
    private String name;
    private String sequence_id;
    private String sign;
    private String transactioncode;

    /**
     * Only appeidcode, image, mobile, name and sign start null here; any that stay null or empty
     * are dropped from the signed string.
     */
    public ApiAuthorization() {
        this.app_id = FlowConstants.MOBILE_ENCRYPT_KEY;
        this.sequence_id = FlowConstants.PENDING_CODE;
        this.transactioncode = FlowConstants.TRANSACTION_CODE;
        this.biz_type = FlowConstants.CODE_NOT_SUPPORTED;
        this.biz_time = DateUtils.currentTimestamp();
    }

    public String getAppeidcode() {
        return this.appeidcode;
    }

    public String getImage() {
        return this.image;
    }

    public String getMobile() {
        return this.mobile;
    }

    public String getName() {
        return this.name;
    }

    public String getSign() {
        return this.sign;
    }

    public void setAppeidcode(String appeidcode) {
        this.appeidcode = appeidcode;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
