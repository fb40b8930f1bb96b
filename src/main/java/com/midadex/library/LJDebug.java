package com.midadex.library;

/**
 * Helpers for log lines.
 */
class LJDebug {

    /**
     * The calling method's class and name, e.g. "com.midadex.library.LJHorizontalNumberPicker$1::onTextChanged".
     */
    static String GetMethodName() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        return caller.getClassName() + "::" + caller.getMethodName();
    }
}
