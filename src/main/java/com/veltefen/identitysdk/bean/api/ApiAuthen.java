/*
 * Request bean whose constructor prefills app_id, sequence_id and biz_type from FlowConstants and
 * biz_time from DateUtils, leaving appeidcode and sign for the caller. SignUtils.collectFields
 * reads these fields reflectively by name, so the field names themselves become the keys of the
 * signed string, and renaming a field changes what is signed.
 */
package com.veltefen.identitysdk.bean.api;

import com.veltefen.identitysdk.common.DateUtils;
import com.veltefen.identitysdk.common.FlowConstants;

public class ApiAuthen {
    private String app_id;
    private String appeidcode;
    private String biz_time;
    private String biz_type;
    private String sequence_id;
    private String sign;

    /**
     * biz_time is captured once here, so an instance kept and sent later still carries its
     * creation time unless setBiz_time overwrites it.
     */
    public ApiAuthen() {
        this.app_id = FlowConstants.MOBILE_ENCRYPT_KEY;
        this.sequence_id = FlowConstants.PENDING_CODE;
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

    public String getSequence_id() {
        return this.sequence_id;
    }

    public String getSign() {
        return this.sign;
    }

    public void setApp_id(String appId) {
        this.app_id = appId;
    }

    public void setAppeidcode(String registrationid) {
        this.appeidcode = registrationid;
    }

    public void setBiz_time(String biz_time) {
        this.biz_time = biz_time;
    }

    public void setBiz_type(String biz_type) {
        this.biz_type = biz_type;
    }

    public void setSequence_id(String sequence_id) {
        this.sequence_id = sequence_id;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
