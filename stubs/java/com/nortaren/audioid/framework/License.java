/*
 * Stand-in for the audio-identification SDK's licence check. No licence can be had here, so it
 * always refuses: register throws LicenseException.
 */
package com.nortaren.audioid.framework;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class License {

    static String getLicenseString(InputStream in) throws LicenseException {
        try (InputStream license = in) {
            return new String(license.readAllBytes(), "UTF-8").trim();
        } catch (IOException e) {
            throw new LicenseException("license file not readable");
        }
    }

    static void register(Context context, String license, String userId) throws LicenseException {
        throw new LicenseException("license refused");
    }

    static void registerComponents(List<LicenseComponent.Info> infos) throws LicenseException {
        throw new LicenseException("license refused");
    }

    static void deregister() {
    }
}
