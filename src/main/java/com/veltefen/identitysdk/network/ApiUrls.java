package com.veltefen.identitysdk.network;

public class ApiUrls {

    static String host = "h5.identityservice.example";
    static String port = "19092";
    public static String clientType = "00";

    public static String getAuthenUrl() {
        String url = "https://" + host + ":" + getPort() + "/h5platform/authen";
        return url;
    }

    public static String getQrVerifyUrl() {
        String url = "https://" + host + ":" + getPort() + "/h5platform/qrverify";
        return url;
    }

    public static String getIdCardInfoUrl() {
        String url = "https://" + host + ":" + getPort() + "/h5platform/idcard/idinfo";
        return url;
    }

    public static String getAuthSignatureUrl() {
        String url = "https://" + host + ":" + getPort() + "/h5platform/authSignature";
        return url;
    }

    public static String getSignatureUrl() {
        String url = "https://" + host + ":" + getPort() + "/h5platform/signature/getsignature";
        return url;
    }

    public static String getSignAuthorUrl() {
        String url = "https://" + host + ":" + getPort() + "/h5platform/signature/signAutho";
        return url;
    }

    public static String getLogCollectionUrl() {
        String url = "https://" + host + ":" + getPort() + "/h5platform/logCollection";
        return url;
    }

    /**
     * The port is a string and is joined into the URL without any parsing or range check.
     */
    public static String getPort() {
        return port;
    }
}
