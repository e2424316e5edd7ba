/*
 * Serializable signing request that carries image, mobile, two PDF payloads and a serial beside
 * the shared fields the constructor prefills. SignUtils.buildSignString sorts keys with
 * String.compareTo, so pdf comes before pdf2, and the PDF contents, once set, are embedded
 * verbatim in the signed text.
 */
package com.veltefen.identitysdk.bean.api;

import com.veltefen.identitysdk.common.DateUtils;
import com.veltefen.identitysdk.common.FlowConstants;

import java.io.Serializable;

public class ApiSign implements Serializable {
    private String app_id;
    private String appeidcode;
    private String biz_time;
    private String biz_type;
    private String image;
    private String mobile;
    private String pdf;
    private String pdf2;
    private String sequence_id;
    private String serial;
    private String sign;
    private String transactioncode;

    /**
     * appeidcode, image, mobile, pdf, pdf2, serial and sign start null and stay out of the signed
     * string until a setter gives them a non-empty value.
     */
    public ApiSign() {
        this.app_id = FlowConstants.MOBILE_ENCRYPT_KEY;
        this.sequence_id = FlowConstants.PENDING_CODE;
        this.transactioncode = FlowConstants.TRANSACTION_CODE;
        this.biz_type = FlowConstants.CODE_NOT_SUPPORTED;
        this.biz_time = DateUtils.currentTimestamp();
    }

    public String getMobile() {
        return this.mobile;
    }

    public String getPdf2() {
        return this.pdf2;
    }

    public void setAppeidcode(String appeidcode) {
        this.appeidcode = appeidcode;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setMobile(String phoneNo) {
        this.mobile = phoneNo;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public void setPdf2(String base64ApplyPdf) {
        this.pdf2 = base64ApplyPdf;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
