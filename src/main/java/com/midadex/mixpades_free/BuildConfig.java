package com.midadex.mixpades_free;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.midadex.mixpad_free";
    public static final String BUILD_TYPE = "release";
}
