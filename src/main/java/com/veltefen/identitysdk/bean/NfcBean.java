/*
 * Holds the result of an NFC-based check: EID user id, current and old images with their
 * similarity, a message, and the result, time, sequence and transaction fields. Unlike most beans
 * here it does not implement Serializable, so it cannot be put into an Intent or Bundle as a
 * Serializable extra.
 */
package com.veltefen.identitysdk.bean;

public class NfcBean {
    private String  appeidcode;//EID用户ID
    private String  image;//当前图
    /**
     * Separate from result_detail; both are plain text and neither is filled from the other.
     */
    private String  message;//错误码
    private String  oldimage;//旧图
    private String  result;//执行结果
    private String  result_detail;//执行成功或者失败描述，如果失败提示失败原因
    private String  result_time;//执行时间
    private String  sequence_id;//执行序列号
    private String  similarity;//相似度
    private String  transactioncode;//交易码


    public String getAppeidcode() {
        return appeidcode;
    }

    public String getImage() {
        return image;
    }

    public String getMessage() {
        return message;
    }

    public String getOldimage() {
        return oldimage;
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

    public String getSimilarity() {
        return similarity;
    }

    /**
     * The accessor pair is named transaction_code while the field is transactioncode, so
     * property-based mappers see transaction_code and field-based ones see transactioncode.
     */
    public String getTransaction_code() {
        return transactioncode;
    }


    public void setAppeidcode(String appeidcode) {
        this.appeidcode = appeidcode;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOldimage(String oldimage) {
        this.oldimage = oldimage;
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

    public void setSimilarity(String similarity) {
        this.similarity = similarity;
    }

    public void setTransaction_code(String transaction_code) {
        this.transactioncode = transaction_code;
    }

}
