/*
 * Splits a raw stream title into a song title and an artist, with station defaults for an empty
 * value or one that cannot be split.
 */
package de.privabex.radio;

final class NowPlaying {
    final String title;
    final String artist;

    private NowPlaying(String title, String artist) {
        this.title = title;
        this.artist = artist;
    }

    static NowPlaying parse(String raw) {
        String value = raw == null ? "" : raw.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (value.isEmpty()) return new NowPlaying("Radio Beispiel", "Live aus Beispielstadt");

        // Stream titles arrive as "Artist - Title".
        int separator = value.indexOf(" - ");
        // For example, 'Band - Song' gives title 'Song' and artist 'Band'. Only the first ' - '
        // splits, so 'A - B - C' gives artist 'A' and title 'B - C'.
        if (separator > 0 && separator + 3 < value.length()) {
            return new NowPlaying(value.substring(separator + 3).trim(), value.substring(0, separator).trim());
        }
        return new NowPlaying(value, "Radio Beispiel");
    }
}
