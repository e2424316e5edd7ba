/*
 * Holds the outcome of a single-factor authentication as nine text fields, each with a bare getter
 * and setter and no validation or conversion. It implements Serializable but declares no
 * serialVersionUID, so Java derives one from the class shape. Adding, removing or renaming a field
 * therefore breaks reading previously serialized instances.
 */
package com.veltefen.identitysdk.bean;

import java.io.Serializable;

/**
 * @descreption 单因子鉴权
 */

public class AuthenBean implements Serializable {
    private String identity_info; //认证返回的链码信息
    private String idnum; //身份证件号码
    /**
     * Kept as text even though it describes a length, so callers must parse it themselves and
     * handle null or non-numeric values.
     */
    private String numLength; //验证模版长度
    /**
     * A String rather than a boolean, so what counts as set or unset depends entirely on the value
     * the producer writes.
     */
    private String pin_flag; //是否已设置PIN码
    private String result; //执行结果
    private String result_detail; //执行失败或者成功描述，如果失败提示失败原因
    private String result_time; //执行时间
    private String sequence_id; //执行序列号
    private String transaction_code; //交易码


    public String getIdentity_info() {
        return identity_info;
    }

    public String getIdnum() {
        return idnum;
    }

    public String getNumLength() {
        return numLength;
    }

    public String getPin_flag() {
        return pin_flag;
    }

    public String getResult() {
        return result;
    }

    public String getResult_detail() {
        return result_detail;
    }

    public String getResult_time() {
        return result_time;
    }

    public String getSequence_id() {
        return sequence_id;
    }

    public String getTransaction_code() {
        return transaction_code;
    }

    public void setIdentity_info(String identity_info) {
        this.identity_info = identity_info;
    }

    public void setIdnum(String idnum) {
        this.idnum = idnum;
    }

    public void setNumLength(String numLength) {
        this.numLength = numLength;
    }

    public void setPin_flag(String pin_flag) {
        this.pin_flag = pin_flag;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResult_detail(String result_detail) {
        this.result_detail = result_detail;
    }

    public void setResult_time(String result_time) {
        this.result_time = result_time;
    }

    public void setSequence_id(String sequence_id) {
        this.sequence_id = sequence_id;
    }

    public void setTransaction_code(String transaction_code) {
        this.transaction_code = transaction_code;
    }
}
