package de.privabex.radio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** How a raw ICY title becomes the song's title and artist. */
public class NowPlayingTest {
    private static void assertSong(String raw, String title, String artist) {
        NowPlaying song = NowPlaying.parse(raw);
        assertEquals(title, song.title);
        assertEquals(artist, song.artist);
    }

    @Test
    public void splitsAtTheFirstSeparatorOnly() {
        assertSong("Band - Song - Live", "Song - Live", "Band");
    }

    @Test
    public void blankOrMissingTitlesGiveTheStation() {
        assertSong(null, "Radio Beispiel", "Live aus Beispielstadt");
        assertSong(" \t\u0000 ", "Radio Beispiel", "Live aus Beispielstadt");
    }

    @Test
    public void titlesThatDoNotSplitKeepTheStationAsArtist() {
        assertSong("Jingle", "Jingle", "Radio Beispiel");
        assertSong(" - Song", "- Song", "Radio Beispiel");
        assertSong("Band - ", "Band -", "Radio Beispiel");
    }

    @Test
    public void controlCharactersBecomeSpaces() {
        assertSong("Band\u0001-\u0002Song\n", "Song", "Band");
    }
}
