package com.zaltarix.jurnal;

/**
 * Konstanta hasil build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "4.2.0";

    private BuildConfig() {
    }
}
