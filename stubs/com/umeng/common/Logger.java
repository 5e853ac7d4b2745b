/*
 * Stand-in for the analytics SDK, which is not rebuilt: only the debug switch that Scene sets.
 */
package com.umeng.common;

public class Logger {
    public static boolean debug;
}
