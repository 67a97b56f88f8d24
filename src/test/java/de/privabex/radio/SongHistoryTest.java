/*
 * Tests SongHistory's parts one at a time. parse filters a raw history array against the current
 * song's start and a clock; load reads history.json through the stub servers. fetch decides which
 * addresses may be read and how many bytes they may return; matches and normalized decide whether
 * a search result is a given song. Each test points stubs.data at its own empty folder, so only
 * files the test writes are ever served.
 */
package de.privabex.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Which songs the history keeps, where it may read from, and which search result is a song's. */
public class SongHistoryTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Clears the down mode and points the stubs at the empty folder before each test.
     */
    @Before
    public void standInsUp() {
        System.clearProperty("stubs.down");
        System.setProperty("stubs.data", folder.getRoot().toString());
    }

    /**
     * Builds one raw entry whose start and end are given as minutes within the same hour, in the
     * history's text format, with the artist nested under name.
     */
    private static JSONObject song(String type, String title, int startMinute, int endMinute) throws Exception {
        return new JSONObject().put("type", type).put("title", title).put("artist", new JSONObject().put("name", "Mara Muster"))
                .put("started_at", String.format("2026-12-25 14:%02d:00 +0100", startMinute)).put("ends_at", String.format("2026-12-25 14:%02d:00 +0100", endMinute));
    }

    @Test
    public void keepsFinishedDistinctSongsNewestFirstAtMostFive() throws Exception {
        // Entries that must drop out: an ad, the repeated "Drei", a blank title, an unparsable
        // end, one that starts at the current song's start (minute 20), one still running past now
        // (minute 25), and one with a null type.
        JSONArray history = new JSONArray()
                .put(song("song", "Eins", 0, 3)).put(song("song", "Zwei", 3, 6)).put(song("ad", "Werbung", 6, 7))
                .put(song("song", "Vier", 10, 13)).put(song("song", "Drei", 7, 10)).put(song("song", "Drei", 7, 10))
                .put(song("song", "Fünf", 13, 16)).put(song("song", "Sechs", 16, 19)).put(song("song", "  ", 19, 20))
                .put(song("song", "Kaputt", 19, 20).put("ends_at", "bald")).put(song("song", "Aktuell", 20, 22))
                .put(song("song", "Läuft", 22, 30)).put(song("song", "Ohne Typ", 19, 20).put("type", JSONObject.NULL));
        long now = OffsetDateTime.parse("2026-12-25T14:25:00+01:00").toInstant().toEpochMilli();
        List<String> titles = new ArrayList<>();
        // The rest sorts by start, newest first: Sechs 16, Fünf 13, Vier 10, Drei 7, Zwei 3.
        // "Vier" comes before "Drei" in the input but not in the result, and the five-song limit
        // drops "Eins".
        for (SongHistory.Song song : SongHistory.parse(history, "2026-12-25 14:20:00 +0100", now)) titles.add(song.title + " · " + song.artist);
        assertEquals(List.of("Sechs · Mara Muster", "Fünf · Mara Muster", "Vier · Mara Muster", "Drei · Mara Muster", "Zwei · Mara Muster"), titles);
    }

    @Test
    public void aStaleHistoryFailsOnlyWhenEmpty() throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("history.json"), "{\"stale\": true, \"songs\": []}");
        // A stale history with no songs is an error, not an empty list.
        assertEquals("History unavailable", assertThrows(IOException.class, SongHistory::load).getMessage());
        // The same stale flag with two songs yields only the first of them.
        Files.writeString(folder.getRoot().toPath().resolve("history.json"),
                "{\"stale\": true, \"songs\": [{\"artist\": \"A\", \"title\": \"Vorbei\", \"seconds\": 200}, {\"artist\": \"B\", \"title\": \"Jetzt\", \"seconds\": 200}]}");
        List<SongHistory.Song> songs = SongHistory.load();
        assertEquals(1, songs.size());
        assertEquals("Vorbei", songs.get(0).title);
    }

    @Test
    public void fetchReadsOnlyHttpsFromItsHostsUpToTheLimit() throws Exception {
        // Each address must be refused: plain http, a host outside the allowed set, a cover host
        // with an extra suffix, and a host that only ends in the same letters without a dot before
        // them.
        for (String address : new String[]{"http://radio-station.example/api/history", "https://station.example/api/app/release",
                "https://cdn-images.dzcdn.net.example/images/cover/weiter.png", "https://evildzcdn.net/images/cover/weiter.png"}) {
            assertEquals(address, "Invalid source", assertThrows(IOException.class, () -> SongHistory.fetch(address, 1_000)).getMessage());
        }
        Path cover = Path.of("stubs/data/covers/weiter.png");
        Files.createDirectories(folder.getRoot().toPath().resolve("covers"));
        // The stub serves covers from the covers folder, so the file is copied there first.
        Files.copy(cover, folder.getRoot().toPath().resolve("covers/weiter.png"));
        byte[] image = Files.readAllBytes(cover);
        String address = "https://cdn-images.dzcdn.net/images/cover/weiter.png";
        // A limit equal to the file's size passes; one byte less fails as too large, and a missing
        // file as unavailable.
        assertArrayEquals(image, SongHistory.fetch(address, image.length));
        assertEquals("Too large", assertThrows(IOException.class, () -> SongHistory.fetch(address, image.length - 1)).getMessage());
        assertEquals("Unavailable", assertThrows(IOException.class, () -> SongHistory.fetch("https://cdn-images.dzcdn.net/images/cover/fehlt.png", 1_000)).getMessage());
    }

    private static boolean matches(String title, String artist, String resultTitle, String resultArtist) throws Exception {
        JSONObject track = new JSONObject().put("title", resultTitle);
        // With a null result artist, the track has no artist object at all.
        if (resultArtist != null) track.put("artist", new JSONObject().put("name", resultArtist));
        return SongHistory.matches(new SongHistory.Song(title, artist, "", 0), track);
    }

    @Test
    public void aResultMatchesByOneCreditedArtistAndTheMainTitle() throws Exception {
        // Normalizing lower-cases, strips accents and drops everything that is not a letter or
        // digit: "Élan Vital-2" becomes "elanvital2".
        assertEquals("elanvital2", SongHistory.normalized("Élan Vital-2"));
        // One credited artist matching is enough, however the artists are separated. A
        // parenthesized feat or ft. part is left out of the title.
        assertTrue(matches("Élan Vital-2", "Mara Muster", "elan vital 2", "MARA MUSTER"));
        assertTrue(matches("Zwei Stimmen (feat. Chor)", "Kai Test & Lena Probe", "Zwei Stimmen", "Lena Probe"));
        assertTrue(matches("Lied (Ft. X)", "A feat. B", "Lied (feat. Y)", "B"));
        assertTrue(matches("Lied", "A / B, C; D", "Lied", "C"));

        // No match for a different artist, a missing or empty artist, a remix in parentheses, a
        // feat in square brackets, or a name that only starts with the result's name.
        assertFalse(matches("Lied", "Mara Muster", "Lied", "Die Beispiele"));
        assertFalse(matches("Lied", "Mara Muster", "Lied", null));
        assertFalse(matches("Lied", "", "Lied", ""));
        assertFalse(matches("Lied (Remix)", "Mara Muster", "Lied", "Mara Muster"));
        assertFalse(matches("Lied [feat. X]", "Mara Muster", "Lied", "Mara Muster"));
        assertFalse(matches("Lied", "Mara Mustermann", "Lied", "Mara Muster"));
    }
}
