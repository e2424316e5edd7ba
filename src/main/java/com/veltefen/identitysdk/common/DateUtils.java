/*
 * Formats the current time as a compact timestamp string.
 */
package com.veltefen.identitysdk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 得到当前时间 时间戳
     */
    public static synchronized String currentTimestamp(){
        // Synchronized because the shared SimpleDateFormat is not thread-safe; the result runs
        // from year to second with no separators.
        return timestampFormat.format(new Date());

    }
}
