/*
 * Holds app-wide constants: the prefix handed to AppDataManager, the log tag ESLog uses by
 * default, the bundled content version, and boolean flags.
 */
package com.ixrilor.stamp;

public class AppConst {
    public static final String PREFIX = "elephantfootstamp://";
    public static final String LOG_TAG = "StampApp";
    public static final String CONTENT_VERSION = "35";
    public static final boolean LOG_FLAG = true; // Logging
    public static final boolean IS_TEST_SERVER = false;
    public static final boolean LOAD_FROM_ASSET = false;
    public static final String CONTENTS_SERVER_REAL = "https://core.stamp.example/";
}
