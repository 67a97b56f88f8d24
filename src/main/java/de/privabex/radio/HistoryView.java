/*
 * Shows a recently played list that reloads the song history on a background thread every 30
 * seconds while active. It rebuilds the rows only when the list has changed, then fetches each
 * cover separately. start and stop switch polling on and off. A generation counter, bumped on
 * every load and every stop, lets main-thread callbacks drop results from an earlier load. close
 * stops the single worker thread for good, so it must be the last call, and views are touched only
 * on the main thread through the ui handler.
 */
package de.privabex.radio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HistoryView extends LinearLayout {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SongHistory source = new SongHistory();
    private final LinearLayout rows;
    private final TextView message;
    private final Runnable poll = this::refresh;
    /**
     * Read from the worker thread as well as the main thread, hence volatile, together with
     * generation.
     */
    private volatile boolean active;
    private volatile int generation;
    private boolean loading;
    private boolean shown;
    /**
     * Fingerprint of the rendered list. start clears it so that the next load always rebuilds the
     * rows.
     */
    private String visibleSongs = "";

    HistoryView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(0, dp(26), 0, 0);
        addView(label("Zuletzt gespielt", 21, 0xFFF5F5F7, true));
        message = label("Songverlauf wird geladen …", 12, 0xFFA1A1A8, false);
        addView(message);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
        TextView credit = label("Cover: Deezer · Titel: laut.fm", 10, 0xFFA1A1A8, false);
        credit.setPadding(0, dp(14), 0, 0);
        addView(credit);
    }

    /**
     * Converts density-independent units to pixels; for example, 26 at density 2.0 gives 52.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    void start() {
        active = true;
        visibleSongs = "";
        refresh();
    }

    /**
     * Bumping generation invalidates any load or cover fetch still in flight. The loop finishes
     * the entry animations of each row and of its first child, the cover in rows built by render,
     * so everything is left fully visible.
     */
    void stop() {
        active = false;
        generation++;
        ui.removeCallbacks(poll);
        for (int index = 0; index < rows.getChildCount(); index++) {
            Motion.settle(rows.getChildAt(index));
            Motion.settle(((LinearLayout) rows.getChildAt(index)).getChildAt(0));
        }
    }

    void close() {
        stop();
        worker.shutdownNow();
    }

    /**
     * Returns early while inactive or while a load is pending, so at most one load runs at a time.
     * The finally step re-arms polling every time: 30 seconds after a current load, or at once if
     * generation moved on meanwhile, for example after a stop followed by start.
     */
    private void refresh() {
        if (!active || loading) return;
        loading = true;
        // Results from an older generation are dropped after stop() or a newer load.
        int scheduledGeneration = ++generation;
        worker.execute(() -> {
            try {
                List<SongHistory.Song> songs = SongHistory.load();
                ui.post(() -> {
                    if (active && generation == scheduledGeneration) render(songs, scheduledGeneration);
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    if (active && generation == scheduledGeneration) {
                        message.setText(shown ? "Aktualisierung gerade nicht möglich" : "Songverlauf gerade nicht erreichbar");
                        message.setVisibility(VISIBLE);
                    }
                });
            } finally {
                // Posted after the success or error post, and the handler runs them in posting
                // order, so loading clears last.
                ui.post(() -> {
                    loading = false;
                    if (active) {
                        ui.removeCallbacks(poll);
                        ui.postDelayed(poll, generation == scheduledGeneration ? 30_000 : 0);
                    }
                });
            }
        });
    }

    /**
     * Builds a start|title|artist line for each song. If the same list is already shown, the only
     * change is hiding the status message.
     */
    private void render(List<SongHistory.Song> songs, int scheduledGeneration) {
        StringBuilder fingerprint = new StringBuilder();
        for (SongHistory.Song song : songs) {
            fingerprint.append(song.start).append('|').append(song.title).append('|').append(song.artist).append('\n');
        }
        if (shown && visibleSongs.equals(fingerprint.toString())) {
            message.setVisibility(GONE);
            return;
        }
        visibleSongs = fingerprint.toString();
        boolean update = shown;
        rows.removeAllViews();
        // An empty list leaves shown false and keeps the no-titles message visible.
        shown = !songs.isEmpty();
        message.setText("Noch keine Titel verfügbar");
        message.setVisibility(shown ? GONE : VISIBLE);

        for (SongHistory.Song song : songs) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(12), dp(12), dp(12));
            GradientDrawable card = new GradientDrawable();
            card.setColor(0xFF1C1C1F);
            card.setCornerRadius(dp(14));
            row.setBackground(card);

            ImageView cover = new ImageView(getContext());
            // The station logo serves as the placeholder until the cover arrives.
            cover.setImageBitmap(AppBranding.cached(getContext()));
            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setColor(0xFF29292C);
            placeholder.setCornerRadius(dp(10));
            cover.setBackground(placeholder);
            cover.setClipToOutline(true);
            cover.setContentDescription("Cover: " + song.title);
            row.addView(cover, new LayoutParams(dp(52), dp(52)));

            LinearLayout details = new LinearLayout(getContext());
            details.setOrientation(VERTICAL);
            details.setPadding(dp(14), 0, 0, 0);
            TextView title = label(song.title, 15, 0xFFF5F5F7, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(title);
            TextView artist = label(song.artist, 12, 0xFFA1A1A8, false);
            artist.setMaxLines(2);
            artist.setEllipsize(TextUtils.TruncateAt.END);
            artist.setPadding(0, dp(4), 0, 0);
            details.addView(artist);
            row.addView(details, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            LayoutParams rowLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rowLayout.topMargin = dp(8);
            rows.addView(row, rowLayout);
            // update means visible rows are being replaced: then only the first row animates, with
            // no delay. On first display each row starts 45 ms after the previous one, at 0, 45,
            // 90 ms and so on.
            if (!update || rows.getChildCount() == 1) Motion.enter(row, update ? 0 : 45L * (rows.getChildCount() - 1), false);

            // Covers are fetched one by one on the same single worker, after the list load. A
            // fetch is skipped if the view was stopped or a newer load started, and a null cover
            // keeps the placeholder.
            worker.execute(() -> {
                if (!active || scheduledGeneration != generation) return;
                Bitmap artwork = source.cover(song);
                ui.post(() -> {
                    if (active && scheduledGeneration == generation && artwork != null) {
                        cover.setImageBitmap(artwork);
                        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The fade-in runs only when system animations are enabled.
                        if (ValueAnimator.areAnimatorsEnabled()) {
                            cover.setAlpha(0.65f);
                            cover.animate().alpha(1f).setDuration(200).start();
                        }
                    }
                });
            });
        }
    }
}
