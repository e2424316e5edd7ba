/*
 * Translates negative SDK error codes into the seven-digit codes used with the server, so a local
 * failure can be reported and then looked up in ServerErrorMessages.
 */
package com.veltefen.identitysdk.network;

public class ErrorCodeMapper {

    /**
     * Mapped codes get 0700001 to 0700038 in branch order, which runs from -1 down to -93006; for
     * example -20001 becomes 0700010, which ServerErrorMessages shows as 网络连接异常 (network
     * connection error). Each 07000NN value here needs a matching entry in ServerErrorMessages, or
     * the user sees that method's default text.
     */
    public static String toServerCode(int errorCode) {
        if (errorCode == -1) {
            // -1 is the generic card-read failure and takes the first code of the range.
            return "0700001";
        } else if (errorCode == -13001) {
            return "0700002";
        } else if (errorCode == -13002) {
            return "0700003";
        } else if (errorCode == -13003) {
            return "0700004";
        } else if (errorCode == -13007) {
            return "0700005";
        } else if (errorCode == -13009) {
            return "0700006";
        } else if (errorCode == -13010) {
            return "0700007";
        } else if (errorCode == -13011) {
            return "0700008";
        } else if (errorCode == -13012) {
            return "0700009";
        } else if (errorCode == -20001) {
            return "0700010";
        } else if (errorCode == -20002) {
            return "0700011";
        } else if (errorCode == -20003) {
            return "0700012";
        } else if (errorCode == -20004) {
            return "0700013";
        } else if (errorCode == -22003) {
            return "0700014";
        } else if (errorCode == -33001) {
            return "0700015";
        } else if (errorCode == -53002) {
            return "0700016";
        } else if (errorCode == -53006) {
            return "0700017";
        } else if (errorCode == -53007) {
            return "0700018";
        } else if (errorCode == -53008) {
            return "0700019";
        } else if (errorCode == -53009) {
            return "0700020";
        } else if (errorCode == -53010) {
            return "0700021";
        } else if (errorCode == -53011) {
            return "0700022";
        } else if (errorCode == -53012) {
            return "0700023";
        } else if (errorCode == -53013) {
            return "0700024";
        } else if (errorCode == -53020) {
            return "0700025";
        } else if (errorCode == -54001) {
            return "0700026";
        } else if (errorCode == -54002) {
            return "0700027";
        } else if (errorCode == -54003) {
            return "0700028";
        } else if (errorCode == -54004) {
            return "0700029";
        } else if (errorCode == -54005) {
            return "0700030";
        } else if (errorCode == -54006) {
            return "0700031";
        } else if (errorCode == -91004) {
            return "0700032";
        } else if (errorCode == -91005) {
            return "0700033";
        } else if (errorCode == -91006) {
            return "0700034";
        } else if (errorCode == -93002) {
            return "0700035";
        } else if (errorCode == -93004) {
            return "0700036";
        } else if (errorCode == -93005) {
            return "0700037";
        } else if (errorCode == -93006) {
            return "0700038";
        } else {
            // Any other value, including zero, positive numbers and unlisted codes such as -53034,
            // falls back to 0101000, the parameter-error code in ServerErrorMessages.
            return "0101000";
        }
    }
}
