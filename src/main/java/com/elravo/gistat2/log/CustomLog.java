/*
 * Static logging front end that passes each message, with its level and tag, to one registered
 * listener and drops it while none is set. Level numbers run from 1 for wtf to 4 for info.
 */
package com.elravo.gistat2.log;

public class CustomLog {
    /**
     * Shared by all callers; setting it to null silences logging.
     */
    static CustomLogListener logListener;
    public static final int LL_WTF = 1;
    public static final int LL_ERROR = 2;
    public static final int LL_DEBUG = 3;
    public static final int LL_INFO = 4;

    public static void setLogListener(CustomLogListener _logListener) {
        logListener = _logListener;
    }
    public static void i(String tag, String s) {
        log(LL_INFO, tag, s);
    }
    public static void d(String tag, String s) {
        log(LL_DEBUG, tag, s);
    }
    public static void e(String tag, String s) {
        log(LL_ERROR, tag, s);
    }
    public static void wtf(String tag, String s) {
        log(LL_WTF, tag, s);
    }
    private static void log(int level, String tag, String s) {
        if (logListener != null)
            logListener.log(level, tag, s);
    }
}
