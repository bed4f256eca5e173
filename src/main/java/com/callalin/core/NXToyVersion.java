/*
 * Holds the library's version string as a compile-time constant.
 */
package com.callalin.core;

public class NXToyVersion {
    public static final String VERSION = "1.5.7";
}
