/*
 * Stand-in for the servers that the app talks to and that can't be had here, all in one JDK
 * HttpsServer on port 443 of the loopback address (stubs/hosts maps their names to it; the
 * certificate comes from scripts/prepare.sh). Every answer is built from the files in stubs/data at
 * each request, so editing a file changes what the app sees:
 * - station.example: the release (release.json), the branding (branding.json) and its logo (logo.png)
 * - radio-station.example: the song history (history.json: songs played one after another up to
 *   now, the last one still running)
 * - api.deezer.com: a search that matches q against catalogue.json; cover URLs point at
 * - cdn-images.dzcdn.net: the cover images in data/covers
 * - stream.laut.fm: /radio-beispiel, an endless MP3 stream (silent frames at 128 kbit/s, in real
 *   time) that, asked with Icy-MetaData: 1, carries StreamTitle blocks from playlist.txt, one title
 *   every 20 seconds. It has its own TLS socket on 127.0.0.2:443 and writes its header itself, as
 *   radio servers do: HttpsServer would spell "icy-metaint" as "Icy-metaint", which players miss.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServers {
    static final int METAINT = 8_000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);
    private final HttpsServer server;
    private final SSLServerSocket radio;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    private StubServers() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now: once Robolectric has put Conscrypt first, they fail to.
        ssl.createSSLEngine();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
        radio = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.2"));
        threads.execute(this::acceptListeners);
    }

    public static StubServers start() {
        try {
            return new StubServers();
        } catch (Exception e) {
            throw new IllegalStateException("stubs: can't start on 127.0.0.1:443", e);
        }
    }

    public void stop() {
        server.stop(0);
        try {
            radio.close();
        } catch (IOException ignored) {
            // closed already
        }
        threads.shutdownNow();
    }

    static Path data(String name) {
        return Path.of(System.getProperty("stubs.data", "stubs/data"), name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        // A stand-in switched off (-Dstubs.down=true) drops every connection, as a stopped server would.
        if (Boolean.getBoolean("stubs.down")) {
            exchange.close();
            return;
        }
        // A slow network (-Dstubs.slow=true) delays every answer by a second.
        if (Boolean.getBoolean("stubs.slow")) {
            try {
                Thread.sleep(1_000);
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            }
        }
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        try {
            switch (host + path) {
                case "station.example/api/app/release":
                    send(exchange, 200, "application/json", Files.readAllBytes(data("release.json")));
                    break;
                case "station.example/api/app/branding":
                    send(exchange, 200, "application/json", Files.readAllBytes(data("branding.json")));
                    break;
                case "station.example/api/app/logo":
                    JSONObject branding = new JSONObject(Files.readString(data("branding.json")));
                    boolean current = branding.optBoolean("custom_logo") && query.equals("v=" + branding.optString("revision"));
                    if (current) send(exchange, 200, "image/png", Files.readAllBytes(data("logo.png")));
                    else send(exchange, 404, "text/plain", "no such logo".getBytes(StandardCharsets.UTF_8));
                    break;
                case "radio-station.example/api/history":
                    send(exchange, 200, "application/json", history().getBytes(StandardCharsets.UTF_8));
                    break;
                case "api.deezer.com/search":
                    send(exchange, 200, "application/json", search(parameter(query, "q"), Integer.parseInt(parameter(query, "limit").isEmpty() ? "25" : parameter(query, "limit"))).getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    Path cover = data("covers").resolve(path.replaceFirst("^/images/cover/", ""));
                    if (host.endsWith(".dzcdn.net") && path.matches("/images/cover/[a-z0-9-]+\\.png") && Files.isRegularFile(cover)) {
                        send(exchange, 200, "image/png", Files.readAllBytes(cover));
                    } else {
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The songs of history.json, played one after another so that the last one is still running now. */
    static String history() throws Exception {
        JSONObject file = new JSONObject(Files.readString(data("history.json")));
        JSONArray songs = file.getJSONArray("songs");
        ZonedDateTime end = ZonedDateTime.now().plusSeconds(file.optInt("running_for", 60));
        JSONArray out = new JSONArray();
        for (int i = songs.length() - 1; i >= 0; i--) {
            JSONObject song = songs.getJSONObject(i);
            ZonedDateTime start = end.minusSeconds(song.getInt("seconds"));
            out.put(new JSONObject().put("type", song.optString("type", "song")).put("title", song.getString("title"))
                    .put("artist", new JSONObject().put("name", song.getString("artist")))
                    .put("started_at", TIME.format(start)).put("ends_at", TIME.format(end)));
            end = start;
        }
        return new JSONObject().put("songs", out).put("stale", file.optBoolean("stale")).toString();
    }

    /** Catalogue entries whose artist and title hold every word of the query, as Deezer's result list. */
    static String search(String query, int limit) throws Exception {
        JSONArray catalogue = new JSONArray(Files.readString(data("catalogue.json")));
        JSONArray found = new JSONArray();
        for (int i = 0; i < catalogue.length() && found.length() < limit; i++) {
            JSONObject track = catalogue.getJSONObject(i);
            String text = (track.getString("artist") + " " + track.getString("title")).toLowerCase(Locale.ROOT);
            boolean all = !query.isBlank();
            for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) all &= text.contains(word);
            if (!all) continue;
            found.put(new JSONObject().put("title", track.getString("title"))
                    .put("artist", new JSONObject().put("name", track.getString("artist")))
                    .put("album", new JSONObject().put("cover_medium", "https://cdn-images.dzcdn.net/images/cover/" + track.getString("cover"))));
        }
        return new JSONObject().put("data", found).put("total", found.length()).toString();
    }

    private void acceptListeners() {
        while (!radio.isClosed()) {
            try {
                Socket listener = radio.accept();
                threads.execute(() -> listen(listener));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One listener of stream.laut.fm: reads the request's head, then streams until it hangs up. */
    private static void listen(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
            }
            if (Boolean.getBoolean("stubs.down") || request == null) return;
            OutputStream out = socket.getOutputStream();
            if (!request.startsWith("GET /radio-beispiel ")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nConnection: close\r\n"
                    + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            stream(out, icy);
        } catch (Exception e) {
            // the listener hung up
        }
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each), sent at their real rate. */
    private static void stream(OutputStream out, boolean icy) throws Exception {
        List<String> playlist = Files.readAllLines(data("playlist.txt"), StandardCharsets.UTF_8);
        playlist.removeIf(String::isBlank);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        long begin = System.currentTimeMillis();
        long sent = 0;
        int offset = 0;
        while (true) {
            int audio = icy ? Math.min(frame.length - offset, METAINT - (int) (sent % METAINT)) : frame.length - offset;
            out.write(frame, offset, audio);
            offset = (offset + audio) % frame.length;
            sent += audio;
            if (icy && sent % METAINT == 0) {
                long second = (System.currentTimeMillis() - begin) / 1000;
                String title = playlist.isEmpty() ? "" : playlist.get((int) (second / 20 % playlist.size()));
                out.write(metadata("StreamTitle='" + title.replace("'", "’") + "';"));
            }
            out.flush();
            long due = begin + sent * 1000 / 16_000;
            long wait = due - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
        }
    }

    /** An ICY metadata block: one length byte counting 16-byte units, then the text padded with zeros. */
    static byte[] metadata(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }
}
