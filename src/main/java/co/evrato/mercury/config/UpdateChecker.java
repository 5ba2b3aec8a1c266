package co.evrato.mercury.config;

import co.evrato.mercury.MLog;

public class UpdateChecker {

    private static final String logTag = UpdateChecker.class.getSimpleName();

    private UpdateChecker() {}

    /**
     * MUST_UPDATE takes precedence over SHOULD_UPDATE. All three versions must be non-null dotted
     * numbers.
     */
    public static UpdateStatus checkForUpdate(String appVersion, String minVersion, String recommendedVersion) {
        boolean mustUpdate = compareVersions(appVersion, minVersion) < 0;
        boolean shouldUpdate = compareVersions(appVersion, recommendedVersion) < 0;
        UpdateStatus updateStatus = mustUpdate ? UpdateStatus.MUST_UPDATE : (shouldUpdate ? UpdateStatus.SHOULD_UPDATE : UpdateStatus.UP_TO_DATE);
        MLog.d(logTag, "checkForUpdate" +
                " appVersion=" + appVersion +
                " minVersion=" + minVersion +
                " recommendedVersion=" + recommendedVersion +
                " updateStatus=" + updateStatus);
        return updateStatus;
    }

    /**
     * Compares appVersion with minVersion.<br>
     * Returns -1 if app version is less than min version. <br>
     * Returns 0 if app version is equal to min version. <br>
     * Returns 1 if app version is greater than min version. <br>
     * For example, for arguments ("2.7.3", "2.8") it will return -1. <br>
     * For arguments ("2.7.3", "2.6") it will return 1. <br>
     * For arguments ("2.7.3", "2.7.3") it will return 0. <br>
     */
    private static int compareVersions(String appVersion, String minVersion) {
        // split takes a regex, so the dot is escaped.
        String[] currentRawVersion = appVersion.split("\\.");
        String[] minRawVersion = minVersion.split("\\.");

        // Ok, first we compare by unit until we reach min or app version minimal
        int i;
        for (i=0; i<currentRawVersion.length && i<minRawVersion.length; i++) {
            if (!currentRawVersion[i].equals(minRawVersion[i])) {
                break;
            }
        }

        // Ok, if we didn't arrive to min version minimal or we arrive to app version minimal
        if (i<currentRawVersion.length && i<minRawVersion.length) {
            return Integer.signum(Integer.valueOf(currentRawVersion[i]).compareTo(Integer.valueOf(minRawVersion[i])));
        } else {
            // Trailing zero components don't count: "2.7.0" equals "2.7".
            String[] longerRawVersion = currentRawVersion.length > minRawVersion.length ? currentRawVersion : minRawVersion;
            for (; i<longerRawVersion.length; i++) {
                if (Integer.parseInt(longerRawVersion[i]) != 0) {
                    return Integer.signum(currentRawVersion.length - minRawVersion.length);
                }
            }
            return 0;
        }
    }


    public enum UpdateStatus {
        UP_TO_DATE,
        MUST_UPDATE,
        SHOULD_UPDATE
    }

}
