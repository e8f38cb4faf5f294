/*
 * Holds one mutable static flag, NO_INTERNET, false by default.
 */
package com.valrelix.mindbackup;

public class VersionConstants {
    public static boolean NO_INTERNET = false;
}
