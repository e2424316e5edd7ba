/*
 * Holds the current and previous images, their similarity, a token, the portion of it to be
 * signed, and a transaction code, alongside whatever BaseBean carries. Plain getters and setters
 * only, with no checks or conversions.
 */
package com.veltefen.identitysdk.bean;

/**
 * @descreption 其他权限开通
 */

public class AuthorizationBean extends BaseBean {
    private String image; //当前图
    private String oldimage; //旧图
    /**
     * Similarity is a String, so comparing it against a threshold needs an explicit parse by the
     * caller.
     */
    private String similarity; //相似度
    private String token; //token 信息
    private String token_to_sign; //token 请签名部分
    private String transactioncode; //交易码


    public String getImage() {
        return image;
    }

    public String getOldimage() {
        return oldimage;
    }

    public String getSimilarity() {
        return similarity;
    }

    public String getToken() {
        return token;
    }

    public String getToken_to_sign() {
        return token_to_sign;
    }

    public String getTransactioncode() {
        return transactioncode;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setOldimage(String oldimage) {
        this.oldimage = oldimage;
    }

    public void setSimilarity(String similarity) {
        this.similarity = similarity;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setToken_to_sign(String token_to_sign) {
        this.token_to_sign = token_to_sign;
    }

    public void setTransactioncode(String transactioncode) {
        this.transactioncode = transactioncode;
    }
}
