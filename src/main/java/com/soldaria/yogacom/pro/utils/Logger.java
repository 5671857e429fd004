/*
 * Logging facade whose methods, as shown, ignore the tag, message and throwable and return -1.
 * StreamUtils and ViewUtils send their diagnostics through it.
 */
package com.soldaria.yogacom.pro.utils;

public class Logger {
    public static final  int debug(String tag, String msg) {

        return -1;
    }
    public static final int info(String tag, String msg) {

        return -1;
    }
    public static final int warning(String tag, String msg) {

        return -1;
    }
    public static final int error(String tag, String msg) {

        return -1;
    }

    public static final int error(String tag, String msg, Throwable tr) {
        return -1;
    }
}
