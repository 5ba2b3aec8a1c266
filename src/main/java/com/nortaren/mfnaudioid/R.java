package com.nortaren.mfnaudioid;

/**
 * This class contains the static results of all resources of the project
 * that have been merged in one APK.
 */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f060040;
    }
}
