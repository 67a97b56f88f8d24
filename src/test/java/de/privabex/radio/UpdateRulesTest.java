/*
 * Tests AppRelease.newer, which turns a release status object into an offer only when it is marked
 * available and its code is above the installed one, and which throws on any field outside its
 * checks. It also tests UpdatePrompt, which tells whether a code's dialog should come up by itself
 * in the current visit.
 */
package de.privabex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Which release the update check offers, and when its dialog comes up by itself. */
public class UpdateRulesTest {
    /**
     * This hash must appear in lower case both as sha256 and in the download path.
     */
    private static final String SHA = "3f6c2a9e0b1d4c7e8a5f2b6d9c0e1a3b4c5d6e7f8091a2b3c4d5e6f708192a3b";

    /**
     * A valid release with code 12.
     */
    private static JSONObject release() throws Exception {
        return new JSONObject().put("available", true).put("version_code", 12).put("version_name", "1.5.0")
                .put("sha256", SHA).put("download_path", "/api/app/download/" + SHA + ".apk").put("notes", "Neu");
    }

    @Test
    public void aReleaseIsNewerOnlyWhenAvailableAndAboveTheInstalledCode() throws Exception {
        // Against installed code 11, the offer carries code 12 and the download path joined to the
        // server's address.
        AppRelease release = AppRelease.newer(release(), 11);
        assertEquals(12, release.code);
        assertEquals("https://station.example/api/app/download/" + SHA + ".apk", release.url);
        // An equal code, available false, or no available key at all gives null.
        assertNull(AppRelease.newer(release(), 12));
        assertNull(AppRelease.newer(release().put("available", false), 1));
        JSONObject unmarked = release();
        unmarked.remove("available");
        assertNull(AppRelease.newer(unmarked, 1));
    }

    @Test
    public void eachCheckedFieldRejectsABadValue() throws Exception {
        // Each object differs from a valid one in a single field; any exception counts as a
        // rejection.
        JSONObject[] bad = {
            release().put("sha256", SHA.toUpperCase()),
            release().put("download_path", "/api/app/download/other.apk"),
            release().put("version_code", 2_100_000_001L),
            release().put("version_name", ""),
            release().put("version_name", "1".repeat(61)),
            release().put("notes", "n".repeat(2_001)),
            release().put("version_code", "zwölf"),
        };
        for (JSONObject status : bad) assertThrows(status.toString(), Exception.class, () -> AppRelease.newer(status, 11));
    }

    @Test
    public void thePromptShowsEachReleaseOncePerVisit() {
        UpdatePrompt prompt = new UpdatePrompt();
        // The same code shows only once. A new code shows, newVisit forgets the codes already
        // shown, and code 0 is never shown.
        assertTrue(prompt.shouldShow(12));
        assertFalse(prompt.shouldShow(12));
        assertTrue(prompt.shouldShow(13));
        prompt.newVisit();
        assertTrue(prompt.shouldShow(13));
        assertFalse(prompt.shouldShow(0));
    }
}
