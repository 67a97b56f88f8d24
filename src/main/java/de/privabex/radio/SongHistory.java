/*
 * Reads the station's recent song history and looks up cover art through a Deezer search. All
 * network reads go through fetch, which accepts only HTTPS on a fixed host list, refuses redirects
 * and non-200 replies, and caps the body size. load hands the history to parse. cover searches for
 * a song, checks results with matches (which uses normalized and mainTitle), and downsamples the
 * first matching cover. Covers, including misses, are kept in a per-instance cache of up to 30
 * entries, while every other member is static.
 */
package de.privabex.radio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class SongHistory {

    /**
     * start keeps the raw timestamp string, which forms part of the duplicate key, while time
     * holds the parsed start in epoch milliseconds and is used for sorting.
     */
    static final class Song {

        final String title;
        final String artist;
        final String start;
        final long time;

        Song(String title, String artist, String start, long time) {

            this.title = title;
            this.artist = artist;
            this.start = start;
            this.time = time;


        }


    }

    // Least-recently-used cache of cover art, including misses.
    private final Map<String, Bitmap> covers = new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {

            // The map uses access order (its third constructor argument), so get refreshes an
            // entry. The 31st distinct key then evicts the least recently used one.
            return size() > 30;


        }


    };

    static byte[] fetch(String address, int limit) throws Exception {

        URL url = new URL(address);

        String host = url.getHost();

        // A URL that is not HTTPS, or whose host is neither listed nor under the CDN suffix, fails
        // here before any connection is made.
        if (!url.getProtocol().equals("https") || !(host.equals("radio-station.example") || host.equals("api.laut.fm") || host.equals("api.deezer.com") || host.endsWith(".dzcdn.net"))) {

            throw new IOException("Invalid source");


        }

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        try {

            connection.setConnectTimeout(5000);

            connection.setReadTimeout(15000);

            // Redirects are not followed, so a redirect reply fails the 200 check below rather
            // than reaching an unchecked host.
            connection.setInstanceFollowRedirects(false);

            connection.setUseCaches(false);

            connection.setRequestProperty("User-Agent", "Mozilla/5.0 RadioApp/1.2.0");

            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {

                throw new IOException("Unavailable");


            }

            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {

                byte[] buffer = new byte[4096];

                int read;

                while ((read = input.read(buffer)) != -1) {

                    // The check runs before writing, so the buffer never exceeds limit. With a
                    // limit of 1,000,000, holding 998,000 bytes and reading 4,096 more throws,
                    // while a body of exactly limit bytes passes.
                    if (output.size() + read > limit) {

                        throw new IOException("Too large");


                    }

                    output.write(buffer, 0, read);


                }

                return output.toByteArray();

            }

        } finally {

            // Runs on every path, including the thrown IOExceptions.
            connection.disconnect();


        }


    }

    static String json(String address) throws Exception {

        return new String(fetch(address, 256 * 1024), StandardCharsets.UTF_8);


    }

    static List<Song> load() throws Exception {

        JSONObject data = new JSONObject(json("https://radio-station.example/api/history"));

        JSONArray array = data.getJSONArray("songs");

        // A stale but non-empty list is still used; only stale and empty counts as failure.
        if (data.optBoolean("stale") && array.length() == 0) {

            throw new IOException("History unavailable");


        }

        // The current time is passed so that only songs whose end time has passed are kept.
        return parse(array, "", System.currentTimeMillis());


    }

    // Keeps finished, distinct songs other than the current one, newest first, at most five.
    static List<Song> parse(JSONArray array, String current, long now) {

        List<Song> songs = new ArrayList<>();

        Set<String> seen = new HashSet<>();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);

        for (int i = 0; i < array.length(); i++) {

            JSONObject song = array.optJSONObject(i);

            if (song == null || !song.optString("type").equals("song")) {

                continue;


            }

            String start = song.optString("started_at");

            String title = song.optString("title").trim();

            JSONObject artist = song.optJSONObject("artist");

            String name = artist == null ? "" : artist.optString("name").trim();

            // The duplicate key is start|artist|title, and the first occurrence wins. The key is
            // recorded before the dates are parsed, so a later copy of an entry that fails parsing
            // is also dropped.
            if (title.isEmpty() || start.equals(current) || !seen.add(start + "|" + name + "|" + title)) {

                continue;


            }

            try {

                long startTime = OffsetDateTime.parse(start, formatter).toInstant().toEpochMilli();

                // A missing ends_at, or a timestamp not in the pattern's form, throws, and that
                // entry is silently skipped.
                long endTime = OffsetDateTime.parse(song.getString("ends_at"), formatter).toInstant().toEpochMilli();

                if (endTime <= now) {

                    songs.add(new Song(title, name, start, startTime));


                }

            } catch (Exception ignored) {

            }


        }

        songs.sort((left, right) -> Long.compare(right.time, left.time));

        // Copying the list means the caller does not hold a subList view of the larger list.
        return new ArrayList<>(songs.subList(0, Math.min(5, songs.size())));


    }

    /**
     * NFD splits accented letters, the marks are removed, and then everything but letters and
     * digits goes; "Élan Vital-2" becomes "elanvital2".
     */
    static String normalized(String text) {

        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");


    }

    static String mainTitle(String title) {

        // Removes a case-insensitive parenthesized feat./ft. part, so "Song (Ft. X)" becomes
        // "Song". Square brackets are left alone.
        return title.replaceAll("(?i)\\s*\\((feat\\.?|ft\\.?).*?\\)", "").trim();


    }

    static boolean matches(Song song, JSONObject track) {

        JSONObject artist = track.optJSONObject("artist");

        if (artist == null) {

            return false;


        }

        String result = normalized(artist.optString("name"));

        boolean artistMatch = false;

        // The credit is split on /, comma, semicolon, " & ", " feat. " and " ft. ", and one part
        // equal to the result's artist is enough; "A & B" matches a result by "B". An empty result
        // name never matches.
        for (String name : song.artist.split("(?i)\\s*(?:/|,|;| & | feat\\.? | ft\\.? )\\s*")) {

            if (!result.isEmpty() && result.equals(normalized(name))) {

                artistMatch = true;


            }


        }

        return artistMatch && normalized(mainTitle(song.title)).equals(normalized(mainTitle(track.optString("title"))));


    }

    Bitmap cover(Song song) {

        String key = song.artist + "|" + song.title;

        // containsKey tells a cached miss (null) apart from an absent key, and get then refreshes
        // the entry's LRU position.
        if (covers.containsKey(key)) {

            return covers.get(key);


        }

        try {

            String query = URLEncoder.encode(song.artist + " " + mainTitle(song.title), "UTF-8");

            JSONArray results = new JSONObject(json("https://api.deezer.com/search?limit=8&q=" + query)).getJSONArray("data");

            for (int i = 0; i < results.length(); i++) {

                JSONObject track = results.getJSONObject(i);

                if (!matches(song, track)) {

                    continue;


                }

                // Only the first matching result is used, and its image is capped at 1,000,000
                // bytes.
                byte[] bytes = fetch(track.getJSONObject("album").getString("cover_medium"), 1_000_000);

                BitmapFactory.Options bounds = new BitmapFactory.Options();

                bounds.inJustDecodeBounds = true;

                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

                // Bytes that cannot be decoded, or a side larger than 4096, break out of the loop
                // and are cached as a miss below.
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 4096 || bounds.outHeight > 4096) {

                    break;


                }

                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inSampleSize = 1;

                // The sample size doubles until both sides are at most 300; for 1000×1000 it stops
                // at 4, giving 250×250.
                while (bounds.outWidth / options.inSampleSize > 300 || bounds.outHeight / options.inSampleSize > 300) {

                    options.inSampleSize *= 2;


                }

                Bitmap cover = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                covers.put(key, cover);

                return cover;


            }

            // Caching a miss keeps the same song from being searched again until it is evicted.
            covers.put(key, null);

            return null;

        } catch (Exception ignored) {

        }

        // Network or JSON failures return null without caching, so a later call tries again.
        return null;


    }


}
