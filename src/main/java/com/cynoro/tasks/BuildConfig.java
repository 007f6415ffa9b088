package com.cynoro.tasks;

/** Tasks build-time constants. One canonical place for base URLs and version info. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.tasks.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int    VERSION_CODE = 106;
    public static final String VERSION_NAME = "2.6.0-debug";
    /** Base URL for the workspace API. Includes trailing slash. Set with -Dtasks.apiBaseUrl. */
    public static final String API_BASE_URL = System.getProperty("tasks.apiBaseUrl", "https://tasks.example/api/v1/");
    /** Public site origin (no /api). */
    public static final String SITE_URL = "https://tasks.example";
    /** Public site origin that serves the privacy policy. */
    public static final String SUPABASE_URL = "https://tasks.example";
}
