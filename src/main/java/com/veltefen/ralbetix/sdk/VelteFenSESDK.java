/*
 * Reports the SDK version as a fixed string.
 */
package com.veltefen.ralbetix.sdk;

public final class VelteFenSESDK {
    public static String getSDKVersion() {
        return "1.0.0";
    }
}
