/*
 * Gives the Chinese text shown to the user for a negative SDK error code, looked up directly
 * instead of through the server code.
 */
package com.veltefen.identitysdk.network;

public class ErrorMessages {

    /**
     * The codes overlap with ErrorCodeMapper but not fully: this method also knows the Bluetooth
     * reader codes -53034 to -53036, while any code without a branch here takes the default.
     */
    public static String getErrorMessage(int errorCode) {

        if (errorCode == -1) {
            return "读卡失败";
        } else if (errorCode == -13001) {
            return "CID为空";
        } else if (errorCode == -13002) {
            return "设备ID为空";
        } else if (errorCode == -13003) {
            return "CID错误";
        } else if (errorCode == -13007) {
            return "终端存储权限不足";
        } else if (errorCode == -13010) {
            return "解析域名异常";
        } else if (errorCode == -13011) {
            return "重复次数无效";
        } else if (errorCode == -20001) {
            return "网络连接异常";
        } else if (errorCode == -20002) {
            return "网络异常断开";
        } else if (errorCode == -20003) {
            return "连接时延服务超时";
        } else if (errorCode == -20004) {
            return "连接时延服务异常";
        } else if (errorCode == -22003) {
            return "数据传输错误";
        } else if (errorCode == -53002) {
            return "NFC-B连接异常";
        } else if (errorCode == -53006) {
            return "intent对象为空";
        } else if (errorCode == -53007) {
            return "Context对象为空";
        } else if (errorCode == -53008) {
            return "Handler对象为空";
        } else if (errorCode == -53009) {
            return "IP或 域名为空";
        } else if (errorCode == -53010) {
            return "port错误";
        } else if (errorCode == -53011) {
            return "IP或 域名格式错误";
        } else if (errorCode == -53012) {
            return "NfcAdapter对象为空";
        } else if (errorCode == -53013) {
            return "Activity对象为空";
        } else if (errorCode == -53020) {
            return "外部输入参数为空";
        } else if (errorCode == -53034) {
            return "错误的蓝牙读卡器";
        } else if (errorCode == -53035) {
            return "读卡失败";
        } else if (errorCode == -53036) {
            return "蓝牙未连接";
        } else if (errorCode == -54004) {
            return "初始化网关失败";
        } else if (errorCode == -93002) {
            return "错误的卡类型";
        } else {
            return "读卡失败";
        }

    }
}
