/*
 * Callers still build their message strings, though these methods discard them.
 */
package com.dranefen.readcardbt;

/**
 * 日志接口，均为空实现，不输出任何内容
 */
public class ReadCardLog {

    public static void log(String content) {
    }

    public static void logTagged(String tag, String content) {
    }

    public static void logTaggedVerbose(String tag, String content) {
    }
}
