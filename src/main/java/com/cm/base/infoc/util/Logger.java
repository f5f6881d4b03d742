/*
 * Writes the given message as one line to standard output.
 */
package com.cm.base.infoc.util;

public final class Logger {

    public static void log(String msg) {
        System.out.println(msg);
    }
}
