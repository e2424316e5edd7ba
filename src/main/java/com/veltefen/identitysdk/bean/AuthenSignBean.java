/*
 * Carries the result of a single-factor signing step: whose identity was signed for, two seal
 * fields, and the usual result, time, sequence and transaction fields. Every member is a String
 * with a bare getter and setter. As with the other Serializable beans here, no serialVersionUID is
 * declared, so any field change alters the computed one.
 */
package com.veltefen.identitysdk.bean;

import java.io.Serializable;

/**
 * @descreption 单因子签名
 */

public class AuthenSignBean implements Serializable {
    private String idnum; //被签名人身份证件号码
    private String name; //被签名人姓名
    /**
     * pdf and pdf2 are independent; setting one never fills or clears the other, so a consumer
     * needing both seals must check each for null.
     */
    private String pdf; //pdf用户印章
    private String pdf2; //pdf第二个用户印章
    private String result; //执行结果
    private String result_detail; //执行失败或者成功描述，如果失败提示失败原因
    private String result_time; //执行时间
    private String sequence_id; //执行序列号
    /**
     * Stored as text, so a serial keeps leading zeros or letters exactly as received.
     */
    private String serial; //被签名人证书序列号
    private String transaction_code; //交易码


    public String getIdnum() {
        return idnum;
    }

    public String getName() {
        return name;
    }

    public String getPdf() {
        return pdf;
    }

    public String getPdf2() {
        return pdf2;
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

    public String getSerial() {
        return serial;
    }

    public String getTransaction_code() {
        return transaction_code;
    }

    public void setIdnum(String idnum) {
        this.idnum = idnum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public void setPdf2(String pdf2) {
        this.pdf2 = pdf2;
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

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setTransaction_code(String transaction_code) {
        this.transaction_code = transaction_code;
    }
}
