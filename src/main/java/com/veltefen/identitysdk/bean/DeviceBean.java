/*
 * Bundles six device and user attributes fixed in the constructor; the class declares no getters
 * or setters, so the values are read back only through serialization or reflection.
 */
package com.veltefen.identitysdk.bean;

import java.io.Serializable;

/**
 * Desc ：设备属性JavaBean类
 */
public class DeviceBean implements Serializable {

    private String phone;//用户手机号
    private String brand;//品牌
    private String model;//型号
    private String sign;//签名
    private String serial;//序列号
    private String host;//主机号

    public DeviceBean(String phone, String brand, String model, String sign, String serial, String host) {
        this.phone = phone;
        this.brand = brand;
        this.model = model;
        this.sign = sign;
        this.serial = serial;
        this.host = host;
    }
}
