/*
 * Holds a transaction code, EID code, sequence id and a nested Token, all supplied through the
 * constructor. The three strings also have setters, but the Token is fixed at construction.
 * toString builds a readable dump that includes the token only when one is present.
 */
package com.veltefen.identitysdk.bean;

import java.io.Serializable;

/**
 * Desc ：手机端扫码登录到电脑获取内容
 */
public class ResultBean implements Serializable {
    private String transactioncode;
    private String appeidcode;
    private String sequenceId;
    /**
     * Has no setter, so a null passed to the constructor stays null for the object's life.
     */
    private Token token;


    public ResultBean(String transactioncode, String appeidcode, String sequenceId, Token token) {
        this.transactioncode = transactioncode;
        this.appeidcode = appeidcode;
        this.sequenceId = sequenceId;
        this.token = token;
    }

    public String getAppeidcode() {
        return appeidcode;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public Token getToken() {
        return token;
    }

    public String getTransactioncode() {
        return transactioncode;
    }

    public void setAppeidcode(String appeidcode) {
        this.appeidcode = appeidcode;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public void setTransactioncode(String transactioncode) {
        this.transactioncode = transactioncode;
    }
    @Override
    public String toString() {
        // The null check avoids calling toString on a missing token, which would throw
        // NullPointerException; with token null the output is ResultBean{transactioncode='T',
        // appeidcode='A', sequenceId='S'} and no token part.
        if(token == null){
            return "ResultBean{" +
                    "transactioncode='" + transactioncode + '\'' +
                    ", appeidcode='" + appeidcode + '\'' +
                    ", sequenceId='" + sequenceId + '\'' +
                    '}';
        }else {
            return "ResultBean{" +
                    "transactioncode='" + transactioncode + '\'' +
                    ", appeidcode='" + appeidcode + '\'' +
                    ", sequenceId='" + sequenceId + '\'' +
                    ", token=" + token.toString() +
                    '}';
        }


    }
}
