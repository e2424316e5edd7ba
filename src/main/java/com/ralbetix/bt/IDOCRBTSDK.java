/*
 * Reports the wrapper's version as a fixed string.
 */
package com.ralbetix.bt;

public class IDOCRBTSDK {
    public static String getSDKVersion() {
        return "2.1.3";
    }
}
