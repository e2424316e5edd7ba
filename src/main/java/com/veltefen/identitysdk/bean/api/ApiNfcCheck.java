/*
 * Serializable NFC check request whose constructor prefills the shared identifiers and timestamp,
 * with tag, image, reqID and sign supplied through setters. Unlike the sibling beans, its biz_type
 * is a literal rather than a FlowConstants value.
 */
package com.veltefen.identitysdk.bean.api;

import com.veltefen.identitysdk.common.DateUtils;
import com.veltefen.identitysdk.common.FlowConstants;

import java.io.Serializable;

public class ApiNfcCheck implements Serializable {
    private String app_id;
    private String biz_time;
    private String biz_type;
    private String image;
    private String reqID;
    private String sequence_id;
    private String sign;
    private String tag;
    private String transactioncode;

    public ApiNfcCheck() {
        this.sequence_id = FlowConstants.PENDING_CODE;
        this.app_id = FlowConstants.MOBILE_ENCRYPT_KEY;
        this.transactioncode = FlowConstants.TRANSACTION_CODE;
        // This value is fixed here and has no setter, so every instance is signed with this
        // biz_type.
        this.biz_type = "9906105";
        this.biz_time = DateUtils.currentTimestamp();
    }

    public String getTag() {
        return this.tag;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setReqID(String reqID) {
        this.reqID = reqID;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ApiNfcCheck{");
        sb.append(", reqID='").append(this.reqID).append('\'');
        sb.append(", sequence_id='").append(this.sequence_id).append('\'');
        sb.append(", app_id='").append(this.app_id).append('\'');
        sb.append(", transactioncode='").append(this.transactioncode).append('\'');
        sb.append(", sign='").append(this.sign).append('\'');
        sb.append(", tag='").append(this.tag).append('\'');
        sb.append(", biz_type='").append(this.biz_type).append('\'');
        sb.append(", biz_time='").append(this.biz_time).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
