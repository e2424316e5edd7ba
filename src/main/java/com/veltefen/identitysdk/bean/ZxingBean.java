/*
 * Wraps a scan result as a register id plus its ResultBean payload; both are set through setters,
 * stay null until then, and the class is not Serializable.
 */
package com.veltefen.identitysdk.bean;

/**
 * Desc ：手机端扫码登录的扫描结果对象
 */
public class ZxingBean {
    private String registerId;
    private ResultBean data;

    public ResultBean getData() {
        return data;
    }

    public String getRegisterId() {
        return registerId;
    }

    public void setData(ResultBean data) {
        this.data = data;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }
}
