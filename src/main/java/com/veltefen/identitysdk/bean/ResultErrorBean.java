/*
 * Carries an error code, a message and a sequence id for a failed operation, with getters, setters
 * and a toString that prints all three.
 */
package com.veltefen.identitysdk.bean;

import java.io.Serializable;

public class ResultErrorBean implements Serializable {

    private String errorCode;
    private String message;
    private String sequenceId;
    /**
     * Parameters come as message, errorCode, sequenceId, unlike the field order, so swapping the
     * first two arguments still compiles but stores each value in the other's slot.
     */
    public ResultErrorBean(String message,String errorCode, String sequenceId) {
        this.message = message;
        this.errorCode = errorCode;
        this.sequenceId = sequenceId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    @Override
    public String toString() {
        return "ResultErrorBean{" +
                "errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                ", sequenceId='" + sequenceId + '\'' +
                '}';
    }
}
