package com.jalvolix.torob;

/**
 * Build-time configuration.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "ir.jalvolix.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.0.11";
    public static final int VERSION_CODE = 11;

    public static final String SERVER_URL = "https://app-server.example/";
    public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
}
