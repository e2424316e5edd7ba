/*
 * Holds the result code and detail text that each platform reply carries, readable only through
 * the two getters.
 */
package com.veltefen.identitysdk.bean;

/**
 * Common part of the platform's replies; Gson fills both fields from the response body.
 */
public class BaseBean {
    private String result; //执行结果
    private String result_detail; //执行成功或者失败描述，如果失败提示失败原因

    public String getResult() {
        return result;
    }

    public String getResult_detail() {
        return result_detail;
    }
}
