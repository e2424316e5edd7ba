/*
 * Maps a seven-digit server or SDK result code to its Chinese message for display. Lookup is an
 * exact, case-sensitive String.equals test down one chain, so branch order does not matter while
 * codes stay unique. The first two digits group the codes: 01 and 02 request parameters and
 * access, 03 identity and eID verification, 04 system, 05 billing, 06 conditions on the device, 07
 * the SDK reader codes produced by ErrorCodeMapper, 08 PDF preview.
 */
package com.veltefen.identitysdk.network;

import android.text.TextUtils;

public class ServerErrorMessages {

    public static String getServerErrorMessage(String errorCode) {

        // TextUtils.isEmpty is true for both null and the empty string, so a missing code returns
        // 系统异常 (system exception) instead of throwing a NullPointerException in the equals calls
        // below.
        if (TextUtils.isEmpty(errorCode)) {
            return "系统异常";
        } else if (errorCode.equals("0101000")) {
            return "参数错误";
        } else if (errorCode.equals("0201000")) {
            return "业务参数异常";
        } else if (errorCode.equals("0201001")) {
            return "app_id不可用";
        } else if (errorCode.equals("0201002")) {
            return "无权访问相关业务类型";
        } else if (errorCode.equals("0201003")) {
            return "biz_time不在有效期范围内";
        } else if (errorCode.equals("0201004")) {
            return "重复请求";
        } else if (errorCode.equals("0201005")) {
            return "sign验证错误";
        } else if (errorCode.equals("0299011")) {
            return "请求数据超出时限";
        } else if (errorCode.equals("0301000")) {
            return "验证失败";
        } else if (errorCode.equals("0301001")) {
            return "库中无此证件号码";
        } else if (errorCode.equals("0301002")) {
            return "姓名和证件号码不配备";
        } else if (errorCode.equals("0301010")) {
            return "密码错误次数超限";
        } else if (errorCode.equals("0305003")) {
            return "签约失败，可重新进行签约";
        } else if (errorCode.equals("0399001")) {
            return "比对失败";
        } else if (errorCode.equals("0399002")) {
            return "身份证不再有效期";
        } else if (errorCode.equals("0399005")) {
            return "image无法正确识别";
        } else if (errorCode.equals("0399006")) {
            return "人脸库中的照片检测不到人脸";
        } else if (errorCode.equals("0399007")) {
            return "用户上传的照片检测不到人脸";
        } else if (errorCode.equals("0399008")) {
            return "人脸比对失败";
        } else if (errorCode.equals("0399010")) {
            return "身份证号不正确";
        } else if (errorCode.equals("0399016")) {
            return "上游接口错误";
        } else if (errorCode.equals("0399017")) {
            return "参数非法";
        } else if (errorCode.equals("0399023")) {
            return "找不到照片";
        } else if (errorCode.equals("0399024")) {
            return "无法生成appeidcode";
        } else if (errorCode.equals("0302001")) {
            return "eID证书已过期";
        } else if (errorCode.equals("0302002")) {
            return "eID签名验签失败";
        } else if (errorCode.equals("0302005")) {
            return "eid_sign_algorithm与证书不匹配";
        } else if (errorCode.equals("0304002")) {
            return "eidSignPacket校验错误";
        } else if (errorCode.equals("0304004")) {
            return "eID签名失败";
        } else if (errorCode.equals("0305001")) {
            return "用户信息不存在";
        } else if (errorCode.equals("0305002")) {
            return "PIN码校验失败";
        } else if (errorCode.equals("0400000")) {
            return "系统异常";
        } else if (errorCode.equals("0599000")) {
            return "交易失败";
        } else if (errorCode.equals("0599001")) {
            return "余额不足";
        } else if (errorCode.equals("0599002")) {
            return "计费标准未录入";
        } else if (errorCode.equals("0599003")) {
            return "账户未充值";
        } else if (errorCode.equals("0599004")) {
            return "AP数据未录入";
        } else if (errorCode.equals("0599005")) {
            return "扣款处理异常";
        } else if (errorCode.equals("0599006")) {
            return "退款处理异常";
        } else if (errorCode.equals("0599007")) {
            return "AP账号不存在";
        } else if (errorCode.equals("0599008")) {
            return "服务接口状态不存在";
        } else if (errorCode.equals("0600000")) {
            return "用户点击取消按钮";
        } else if (errorCode.equals("0600001")) {
            return "动态权限请求失败";
        } else if (errorCode.equals("0600002")) {
            return "人脸识别失败";
        } else if (errorCode.equals("0600003")) {
            return "网络异常";
        } else if (errorCode.equals("0600004")) {
            return "手机eid拉起失败";
        } else if (errorCode.equals("0600005")) {
            return "用户未确认协议信息";
        } else if (errorCode.equals("0600006")) {
            return "手机无sim卡";
        } else if (errorCode.equals("0600007")) {
            return "Pin码设置失败";
        } else if (errorCode.equals("0600008")) {
            return "appName不能为空";
        } else if (errorCode.equals("0600009")) {
            return "网络请求返回数据解析失败";
        } else if (errorCode.equals("0600010")) {
            return "设备不支持NFC";
        } else if (errorCode.equals("0600011")) {
            return "请在系统设置中先启用NFC功能";
        } else if (errorCode.equals("0600012")) {
            return "手机号获取需要开启移动数据";
        } else if (errorCode.equals("0600013")) {
            return "参数设置不能为空";
        } else if (errorCode.equals("0700001")) {
            return "读卡错误";
        } else if (errorCode.equals("0700002")) {
            return "CID为空";
        } else if (errorCode.equals("0700003")) {
            return "设备ID为空";
        } else if (errorCode.equals("0700004")) {
            return "CID错误";
        } else if (errorCode.equals("0700005")) {
            return "终端存储权限不足";
        } else if (errorCode.equals("0700006")) {
            return "输入参数无效";
        } else if (errorCode.equals("0700007")) {
            return "解析域名异常";
        } else if (errorCode.equals("0700008")) {
            return "重复次数无效";
        } else if (errorCode.equals("0700009")) {
            return "客户端数据错误";
        } else if (errorCode.equals("0700010")) {
            return "网络连接异常";
        } else if (errorCode.equals("0700011")) {
            return "网络异常断开";
        } else if (errorCode.equals("0700012")) {
            return "连接时延服务超时";
        } else if (errorCode.equals("0700013")) {
            return "连接时延服务异常";
        } else if (errorCode.equals("0700014")) {
            return "数据传输错误";
        } else if (errorCode.equals("0700015")) {
            return "卡端外部认证失败";
        } else if (errorCode.equals("0700016")) {
            return "NFC-B连接异常";
        } else if (errorCode.equals("0700017")) {
            return "intent对象为空";
        } else if (errorCode.equals("0700018")) {
            return "Context对象为空";
        } else if (errorCode.equals("0700019")) {
            return "Handler对象为空";
        } else if (errorCode.equals("0700020")) {
            return "IP或域名为空";
        } else if (errorCode.equals("0700021")) {
            return "port错误";
        } else if (errorCode.equals("0700022")) {
            return "IP或域名格式错误";
        } else if (errorCode.equals("0700023")) {
            return "NfcAdapter对象为空";
        } else if (errorCode.equals("0700024")) {
            return "Activity对象为空";
        } else if (errorCode.equals("0700025")) {
            return "外部输入参数为空";
        } else if (errorCode.equals("0700026")) {
            return "JNI环境异常";
        } else if (errorCode.equals("0700027")) {
            return "JNI加载异常";
        } else if (errorCode.equals("0700028")) {
            return "资源释放异常";
        } else if (errorCode.equals("0700029")) {
            return "初始化网关失败";
        } else if (errorCode.equals("0700030")) {
            return "JNI对象异常";
        } else if (errorCode.equals("0700031")) {
            return "JNI参数异常";
        } else if (errorCode.equals("0700032")) {
            return "SAM其他异常";
        } else if (errorCode.equals("0700033")) {
            return "SAM认证失败";
        } else if (errorCode.equals("0700034")) {
            return "无空闲SAM";
        } else if (errorCode.equals("0700035")) {
            return "错误的卡类型";
        } else if (errorCode.equals("0700036")) {
            return "回调函数数据错误";
        } else if (errorCode.equals("0700037")) {
            return "卡认证失败";
        } else if (errorCode.equals("0700038")) {
            return "卡片异常返回";
        } else if (errorCode.equals("0800001")) {
            return "PDF预览错误";
        } else {
            return "系统异常";
        }
    }
}
