/*
 * Holds the shared log tag that both screens pass to their Log calls.
 */
package com.zallalio;

public class Utils {
    public static final String logcat = "logs";
}
