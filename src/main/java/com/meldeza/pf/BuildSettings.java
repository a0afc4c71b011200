package com.meldeza.pf;

/**
 * Build-time switches. The fields are non-final statics, so they can be changed at runtime.
 */
public final class BuildSettings {
    public static boolean COPY_TEST_FILE = false;
    /**
     * Follows the build type: true in release builds and false in debug builds.
     */
    public static boolean SEND_USER_ACTIVITY = !BuildConfig.DEBUG;
}
