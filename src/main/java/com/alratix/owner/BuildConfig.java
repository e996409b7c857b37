package com.alratix.owner;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.alratix.owner";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 70;
    public static final String VERSION_NAME = "1.0.69";
    public static final String API_ORIGIN = System.getProperty("k1.apiOrigin", "https://retail-shop.example");
    public static final String ENTRY_URL = API_ORIGIN + "/retail?mobileApp=1";
    public static final boolean APP_UPDATES_ENABLED = true;
}
