package net.ralverex.trackit;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.ralverex.trackit";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 7105;
    public static final String VERSION_NAME = "7.1.05";
}
