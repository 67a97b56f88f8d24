/*
 * Describes an app update offered by the server. newer turns a status JSON into a release only
 * when it is marked available and its version code is above the installed one, and returns null
 * otherwise.
 */
package de.privabex.radio;

import org.json.JSONObject;

final class AppRelease {
    static final String ORIGIN = "https://station.example";

    final long code;
    final String name;
    final String notes;
    final String url;

    private AppRelease(long code, String name, String notes, String url) {
        this.code = code;
        this.name = name;
        this.notes = notes;
        this.url = url;
    }

    static AppRelease newer(JSONObject status, long installedCode) throws Exception {
        if (!status.optBoolean("available", false)) return null;

        long code = status.getLong("version_code");
        if (code <= installedCode) return null;

        String sha256 = status.getString("sha256");
        String path = status.getString("download_path");
        String name = status.getString("version_name");
        // The download path must be built from a 64-character lowercase hex digest. The code must
        // stay at or below 2100000000, and the name must have 1 to 60 characters. Any mismatch
        // throws rather than returning null.
        if (!sha256.matches("[a-f0-9]{64}")
                || !path.equals("/api/app/download/" + sha256 + ".apk")
                || code > 2_100_000_000L
                || name.isEmpty() || name.length() > 60) {
            throw new IllegalArgumentException("Invalid release");
        }

        String notes = status.optString("notes", "");
        if (notes.length() > 2_000) throw new IllegalArgumentException("Invalid notes");
        return new AppRelease(code, name, notes, ORIGIN + path);
    }
}
