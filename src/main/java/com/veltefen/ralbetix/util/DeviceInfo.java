/*
 * Builds a one-line text record describing the device and a card read, with unquoted keys and
 * single-quoted values inside braces. The carrier comes from the SIM operator code and the network
 * type from the active connection. Model and OS fields come from Build, and the rest come from the
 * caller, with tld derived from reqId by getTld. Keys always appear in the same order.
 */
package com.veltefen.ralbetix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veltefen.ralbetix.sdk.VelteFenSESDK;

public final class DeviceInfo {
    /**
     * Example shape: {carrierOperator:'…',netWorkType:'WIFI',sysVersion:'…',…,rCardTimeLong:'…'};
     * numeric arguments are written in decimal inside the quotes.
     */
    public static String buildRequestInfo(final Context context, final String cIdInfo, final String reqId, final long rCardTime, final int rCardState, final long rCardTimeLong, final String documentType, final int tldMode) {
        final StringBuilder sb = new StringBuilder();
        sb.append(new StringBuilder("{").append("carrierOperator:'").toString());
        String carrier = null;
        final String simOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        // A null operator leaves carrier null, which StringBuilder writes as the text null.
        if (simOperator != null) {
            // 46000 and 46002 share the label set in the else branch below; any other non-null
            // code not matched here gets the generic label.
            if (!simOperator.equals("46000") && !simOperator.equals("46002")) {
                if (simOperator.equals("46001")) {
                    carrier = "中国联通";
                } else if (simOperator.equals("46003")) {
                    carrier = "中国电信";
                } else {
                    carrier = "其他";
                }
            } else {
                carrier = "中国移动";
            }
        }
        sb.append(carrier).append("'");
        sb.append(new StringBuilder(",").append("netWorkType:'").toString());
        String type;
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that is not connected, gives an empty type.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "WIFI";
                Log.d("logger", "Network Type : " + "WIFI");
            } else {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // The subtype name is only a starting value; the numeric subtype below
                    // replaces it for every listed code.
                    type = activeNetworkInfo.getSubtypeName();
                    Log.e("logger", "Network getSubtypeName : " + type);
                    final int subtype = activeNetworkInfo.getSubtype();
                    // Codes 1, 2, 4, 7 and 11 give 2G, 13 gives 4G, and the codes listed just
                    // before the 3G assignment give 3G.
                    switch (subtype) {
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                        case 11:
                            type = "2G";
                            break;
                        default:
                            // unknown subtypes keep their name unless it is a known 3G standard
                            if (!type.equalsIgnoreCase("TD-SCDMA") && !type.equalsIgnoreCase("WCDMA") && !type.equalsIgnoreCase("CDMA2000")) {
                                break;
                            }
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 14:
                        case 15:
                            type = "3G";
                            break;
                        case 13:
                            type = "4G";
                            break;
                    }
                    Log.e("logger", "Network getSubtype : " + Integer.valueOf(subtype).toString());
                } else {
                    // Connected networks that are neither Wi-Fi nor mobile also give an empty
                    // type.
                    type = "";
                }
                Log.e("logger", "Network Type : " + type);
            }
        } else {
            type = "";
            Log.e("logger", "Network Type : " + type);
        }
        sb.append(type).append("'");
        sb.append(new StringBuilder(",").append("sysVersion:'").append(Build.VERSION.RELEASE).append("'").toString());
        sb.append(new StringBuilder(",").append("tProduct:'").append(Build.BRAND).append("'").toString());
        sb.append(new StringBuilder(",").append("cIdInfo:'").append(cIdInfo).append("'").toString());
        sb.append(new StringBuilder(",").append("tNum:'").append(Build.MODEL).append("'").toString());
        sb.append(new StringBuilder(",").append("sysInfo:'Android'").toString());
        // tldMode affects only this field.
        sb.append(new StringBuilder(",").append("tld:'").append(getTld(reqId, tldMode)).append("'").toString());
        sb.append(new StringBuilder(",").append("reqId:'").append(reqId).append("'").toString());
        sb.append(new StringBuilder(",").append("documentType:'").append(documentType).append("'").toString());
        sb.append(new StringBuilder(",").append("sdkVersion:'").append(VelteFenSESDK.getSDKVersion()).append("'").toString());
        sb.append(new StringBuilder(",").append("rCardTime:'").append(rCardTime).append("'").toString());
        sb.append(new StringBuilder(",").append("rCardState:'").append(rCardState).append("'").toString());
        sb.append(new StringBuilder(",").append("rCardTimeLong:'").append(rCardTimeLong).append("'").toString());
        sb.append(new StringBuilder().append("}").toString());
        return sb.toString();
    }

    // drops the first 8 characters of the request id and, in mode 0, a trailing "fa"
    private static String getTld(final String reqId, final int mode) {
        String substring = "";
        try {
            // A null reqId or one shorter than 8 characters throws here, and the empty catch then
            // returns an empty string; exactly 8 characters also give an empty string.
            substring = reqId.substring(8);
            // Example: ABCDEFGH1234fa gives 1234 in mode 0 and 1234fa in any other mode.
            if (substring.endsWith("fa") && mode == 0) {
                substring = substring.substring(0, substring.length() - 2);
            }
        } catch (Exception ex) {
        }
        return substring;
    }
}
