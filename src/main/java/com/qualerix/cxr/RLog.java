/*
 * Forwards log lines to a native writer, tagging each with a numeric level from 0 for verbose up
 * to 4 for error.
 */
package com.qualerix.cxr;

/**
 *
 * Qualerix 日志类
 *
 */
public class RLog {

    /**
     * Levels are passed unchanged to nativeWrite, and every call goes through with no filtering in
     * Java.
     */
    private final static int LOGLEVEL_VERBOSE = 0;
    private final static int LOGLEVEL_DEBUG = 1;
    private final static int LOGLEVEL_INFO = 2;
    private final static int LOGLEVEL_WARNING = 3;
    private final static int LOGLEVEL_ERROR = 4;

    public static void v(String tag, String text) {
        nativeWrite(LOGLEVEL_VERBOSE, tag, text);
    }

    public static void d(String tag, String text) {
        nativeWrite(LOGLEVEL_DEBUG, tag, text);
    }

    public static void i(String tag, String text) {
        nativeWrite(LOGLEVEL_INFO, tag, text);
    }

    public static void w(String tag, String text) {
        nativeWrite(LOGLEVEL_WARNING, tag, text);
    }

    public static void e(String tag, String text) {
        nativeWrite(LOGLEVEL_ERROR, tag, text);
    }

    private static native void nativeWrite(int level, String tag, String text);
}
