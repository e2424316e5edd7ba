/*
 * Pairs token data with its signature, both given in the constructor and changeable later through
 * setters.
 */
package com.veltefen.identitysdk.bean;

import java.io.Serializable;

/**
 * Desc ：手机端扫码登录到电脑获取内容中的Token部分内容
 */
public class Token implements Serializable {
    private String token_data;
    private String token_sign;

    public Token(String token_data, String token_sign) {
        this.token_data = token_data;
        this.token_sign = token_sign;
    }

    public String getToken_data() {
        return token_data;
    }

    public String getToken_sign() {
        return token_sign;
    }

    public void setToken_data(String token_data) {
        this.token_data = token_data;
    }

    public void setToken_sign(String token_sign) {
        this.token_sign = token_sign;
    }

    /**
     * Prints both values labelled by field name, with null shown as null; ResultBean.toString
     * embeds this output, e.g. Token{token_data='d', token_sign='s'}.
     */
    @Override
    public String toString() {
        return "Token{" +
                "token_data='" + token_data + '\'' +
                ", token_sign='" + token_sign + '\'' +
                '}';
    }
}
