/*
 * Builds the HTTPS endpoint URLs of the identity service from one host and port, each joined with
 * a fixed path.
 */
package com.veltefen.identitysdk.network;

public class ApiUrls {

    static String host = "h5.identityservice.example";
    static String port = "19092";
    public static String clientType = "00";

    public static String getAuthenUrl() {
        return "https://" + host + ":" + getPort() + "/h5platform/authen";
    }

    public static String getQrVerifyUrl() {
        return "https://" + host + ":" + getPort() + "/h5platform/qrverify";
    }

    public static String getIdCardInfoUrl() {
        return "https://" + host + ":" + getPort() + "/h5platform/idcard/idinfo";
    }

    public static String getAuthSignatureUrl() {
        return "https://" + host + ":" + getPort() + "/h5platform/authSignature";
    }

    public static String getSignatureUrl() {
        return "https://" + host + ":" + getPort() + "/h5platform/signature/getsignature";
    }

    public static String getSignAuthorUrl() {
        return "https://" + host + ":" + getPort() + "/h5platform/signature/signAutho";
    }

    public static String getLogCollectionUrl() {
        return "https://" + host + ":" + getPort() + "/h5platform/logCollection";
    }

    public static String getPort() {
        return port;
    }
}
