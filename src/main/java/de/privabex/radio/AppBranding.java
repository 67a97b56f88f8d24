/*
 * Keeps a station logo for the app. refresh asks the server for the branding status, downloads and
 * checks a custom logo when its revision changed, re-encodes it as PNG into private storage and
 * records the revision in preferences. cached reads that stored PNG or falls back to the bundled
 * logo resource, and artwork turns the result into PNG bytes for media metadata. refresh is
 * synchronized so that concurrent calls do not interleave writes to the same file and preference,
 * and any failure leaves the previous logo in place.
 */
package de.privabex.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppBranding {
    /**
     * Fetches ORIGIN plus path over HTTPS and returns the body. Redirects are not followed, so
     * only a direct 200 response is accepted. The body is read in 4 KiB chunks and the method
     * throws once the running total would pass limit, so with limit 16384 a 16385-byte body fails
     * on the chunk that crosses it.
     */
    private static byte[] get(String path, int limit) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(AppRelease.ORIGIN + path).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Logo unavailable");
            try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4_096];
                for (int count; (count = stream.read(buffer)) != -1; ) {
                    if (output.size() + count > limit) throw new IOException("Too large");
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally {
            // Runs whether the read succeeded or threw, so the connection is released in both
            // cases.
            connection.disconnect();
        }
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "sender-logo.png");
    }

    /**
     * decodeFile yields null for a missing or undecodable file, and that selects the packaged logo
     * instead.
     */
    static Bitmap cached(Context context) {
        Bitmap custom = BitmapFactory.decodeFile(file(context).getPath());
        return custom != null ? custom : BitmapFactory.decodeResource(context.getResources(), R.drawable.sender_logo);
    }

    /**
     * Returns full-quality PNG bytes of the current logo and recycles the decoded bitmap
     * afterwards. Yields null if the stream reports an IOException.
     */
    static byte[] artwork(Context context) {
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            Bitmap image = cached(context);
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            image.recycle();
            return stream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static synchronized Bitmap refresh(Context context) {
        try {
            // The status document is capped at 16 KiB before it is parsed.
            JSONObject status = new JSONObject(new String(get("/api/app/branding", 16_384), StandardCharsets.UTF_8));
            String revision = status.getString("revision");
            // Without a custom logo, the stored file and the stored revision are both cleared, so
            // cached falls back to the bundled resource.
            if (!status.getBoolean("custom_logo")) {
                new AtomicFile(file(context)).delete();
                context.getSharedPreferences("branding", Context.MODE_PRIVATE).edit().remove("revision").apply();
                return cached(context);
            }
            SharedPreferences preferences = context.getSharedPreferences("branding", Context.MODE_PRIVATE);
            // The stored logo is still current, no download needed.
            if (revision.equals(preferences.getString("revision", "")) && file(context).isFile()) return cached(context);

            String logoPath = status.getString("logo_path");
            // The logo path must equal the one built from a 16-character lowercase hex revision,
            // so the download can only reach that endpoint.
            if (!revision.matches("[a-f0-9]{16}") || !logoPath.equals("/api/app/logo?v=" + revision)) {
                throw new IOException("Invalid path");
            }
            byte[] image = get(logoPath, 2_000_000);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so an oversize image is rejected before
            // any pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 10_000 || options.outHeight > 10_000) {
                throw new IOException("Invalid image");
            }
            // Downsample until both sides fit within 1024 pixels.
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > 1_024 || options.outHeight / options.inSampleSize > 1_024) options.inSampleSize *= 2;
            // With the loop above, a 3000 by 2000 image tries sample sizes 1, 2 and 4. At 4 the
            // sides are 750 by 500, so it decodes at a quarter of its size.
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
            if (bitmap == null) throw new IOException("Invalid image");

            // AtomicFile writes to a side file and swaps it in on finishWrite. A failed compress
            // therefore leaves the previous logo intact, and failWrite discards the partial data.
            AtomicFile destination = new AtomicFile(file(context));
            FileOutputStream transaction = null;
            try {
                transaction = destination.startWrite();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, transaction);
                destination.finishWrite(transaction);
            } catch (IOException e) {
                if (transaction != null) destination.failWrite(transaction);
                throw e;
            } finally {
                // Recycled on success and on failure, because the pixels are only needed for the
                // PNG encode.
                bitmap.recycle();
            }
            // The revision is stored only after the file is written, so a failed write leads to a
            // fresh download on the next refresh.
            preferences.edit().putString("revision", revision).apply();
        } catch (Exception ignored) {
        }
        // Returns whatever logo is now on disk or the bundled one, including after any error
        // swallowed above.
        return cached(context);
    }
}
