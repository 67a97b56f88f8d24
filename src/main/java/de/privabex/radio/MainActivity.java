/*
 * Builds the whole radio player screen in code and connects it to the media session that
 * RadioService exposes, through a Media3 MediaController. onStart requests the controller
 * asynchronously and refreshes the station branding on a single-thread worker. onStop releases the
 * controller, so the playback controls work only between those two callbacks. Every player event
 * goes through update(), which redraws the play button, the signal view, the titles and the status
 * line from the controller's state. A release check runs on the same worker and reports back on
 * the UI thread through receiveRelease, which shows a header button, shows a dialog, or does
 * nothing.
 */
package de.privabex.radio;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * ARGB colours for the dark theme: near-black background, light text, grey secondary text and
     * a blue accent for update elements.
     */
    private static final int INK = 0xFF101012, WHITE = 0xFFF5F5F7, MUTED = 0xFFA1A1A8, ACCENT = 0xFF8AB8FF;
    private PlaybackButton play; private SeekBar volume; private TextView status, songTitle, songArtist; private AudioManager audio;
    private ImageView stationArt; private ImageView headerLogo; private HistoryView history; private AlertDialog infoDialog; private ListenableFuture<MediaController> connection; private MediaController controller;
    private SignalView signal;
    AlertDialog updateDialog;
    /**
     * versionName and installedVersion are overwritten in onCreate from the package info.
     * checkingUpdate is volatile because the worker thread clears it while the UI thread reads it.
     * resumed gates dialogs, text animations and the periodic check.
     */
    private String versionName = "1.4.3"; private long installedVersion; private AppRelease availableUpdate; private volatile boolean checkingUpdate; private boolean resumed;
    private Button updateButton; private final UpdatePrompt updatePrompt = new UpdatePrompt(); private final Handler refresh = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 300_000 ms (five minutes), but only while resumed. onPause removes it
     * and onResume schedules it again, so at most one chain runs.
     */
    private final Runnable periodicUpdate = new Runnable() { public void run() { if (resumed) { checkUpdate(false); refresh.postDelayed(this, 300_000L); } } };
    /**
     * A single thread, so release checks and branding refreshes run one after another and never in
     * parallel.
     */
    private final ExecutorService updateWorker = Executors.newSingleThreadExecutor();
    /**
     * The order matters: the index sets each view's entrance delay, and index 1 is the artwork
     * frame.
     */
    private View[] entranceViews;

    @Override public void onCreate(Bundle state) {
        // Routes the hardware volume keys to the music stream even when nothing is playing,
        // matching the in-app slider.
        super.onCreate(state); setVolumeControlStream(AudioManager.STREAM_MUSIC); audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Uses the long version code on API 28 and later and the legacy int otherwise. If the
        // package lookup fails, a fixed code is used instead.
        try { PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0); installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; versionName = info.versionName; } catch (PackageManager.NameNotFoundException ignored) { installedVersion = 11; }
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(INK); scroll.setVerticalScrollBarEnabled(false);
        FrameLayout page = new FrameLayout(this); scroll.addView(page);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Width of the content column, capped at 520dp. For example, on a 1080 px wide screen with
        // density 3, dp(520) is 1560, so the column takes the full 1080 px.
        int columnWidth = Math.min(getResources().getDisplayMetrics().widthPixels, dp(520));
        // Centred horizontally, so on wide screens the capped column sits in the middle of the
        // page.
        page.addView(root, new FrameLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        root.setPadding(dp(28), dp(12), dp(28), dp(32));
        // Outer container: scrolling content on top, fixed player bar at the bottom, padded by the system insets
        LinearLayout screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL); screen.setBackgroundColor(INK);
        // Pads the outer container by the system window insets, so neither the scrolling content
        // nor the bottom player bar sits under the status or navigation bar. The insets are
        // returned unchanged.
        screen.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); root.addView(header);
        // Starts hidden and is skipped by accessibility services. onStart later replaces its
        // bitmap with the refreshed logo.
        headerLogo = new ImageView(this); headerLogo.setVisibility(View.GONE); headerLogo.setImageResource(R.drawable.sender_logo); headerLogo.setScaleType(ImageView.ScaleType.FIT_CENTER); headerLogo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); header.addView(headerLogo, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView brand = text("Antenne\nSpremberg", 17, WHITE, true); brand.setGravity(Gravity.START); brand.setLetterSpacing(-.015f);
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Header button that opens the update dialog. It stays GONE until receiveRelease gets a
        // successful check that found a newer release.
        updateButton = link("Update", this::showUpdate);
        updateButton.setTag("update-banner");
        updateButton.setTextColor(ACCENT);
        updateButton.setContentDescription("App-Update verfügbar");
        updateButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x224A90FF), shape(0xFF202632, 22), null));
        updateButton.setVisibility(View.GONE);
        updateButton.setPadding(dp(14), 0, dp(14), 0);
        updateButton.setMinHeight(0);
        updateButton.setMinimumHeight(0);
        header.addView(updateButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        ImageButton info = iconButton(R.drawable.ic_info, "Info", this::info); header.addView(info, new LinearLayout.LayoutParams(dp(48), dp(48)));

        FrameLayout artFrame = new FrameLayout(this); artFrame.setBackground(shape(0xFF202023, 20)); artFrame.setClipToOutline(true); artFrame.setElevation(dp(6));
        // Shows the cached logo right away, so the artwork is not empty while the worker fetches a
        // fresh one.
        stationArt = new ImageView(this); stationArt.setImageBitmap(AppBranding.cached(this)); stationArt.setScaleType(ImageView.ScaleType.FIT_CENTER); stationArt.setContentDescription("Senderlogo Antenne Spremberg"); artFrame.addView(stationArt, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Artwork side length: the smallest of the column width minus 72dp, 320dp, and 31% of the
        // screen height. At density 3 on a 1080x2400 screen: 864, 960 and 744, so the artwork is
        // 744 px.
        int idealArtSize = Math.min(Math.min(columnWidth - dp(72), dp(320)), Math.round(getResources().getDisplayMetrics().heightPixels * 0.31f));
        LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(idealArtSize, idealArtSize); artParams.gravity = Gravity.CENTER_HORIZONTAL; artParams.topMargin = dp(30); root.addView(artFrame, artParams);

        LinearLayout track = new LinearLayout(this); track.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        // The "LIVE RADIO" label with the signal view to its left. onResume/onPause and update()
        // drive the signal view's foreground and playing state.
        LinearLayout liveRow = new LinearLayout(this); liveRow.setGravity(Gravity.CENTER_VERTICAL); signal = new SignalView(this); liveRow.addView(signal, new LinearLayout.LayoutParams(dp(26), dp(18))); TextView live = text("LIVE RADIO", 10, MUTED, true); live.setGravity(Gravity.START); live.setLetterSpacing(.12f); LinearLayout.LayoutParams liveTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); liveTextParams.leftMargin = dp(8); liveRow.addView(live, liveTextParams); titles.addView(liveRow);
        // Placeholder title that update() replaces with stream metadata. It is limited to two
        // lines and ellipsised at the end.
        songTitle = text("Antenne Spremberg", 26, WHITE, true); songTitle.setGravity(Gravity.START); songTitle.setLetterSpacing(-.025f); songTitle.setMaxLines(2); songTitle.setEllipsize(TextUtils.TruncateAt.END); margin(titles, songTitle, 8);
        songArtist = text("Charts · Mainstream · Techno", 15, MUTED, false); songArtist.setGravity(Gravity.START); songArtist.setMaxLines(2); margin(titles, songArtist, 6); track.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The share button sends a plain-text message through the system chooser, so the user can
        // pick any app that accepts text.
        ImageButton share = iconButton(R.drawable.ic_share, "Sender teilen", () -> { Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Antenne Spremberg – https://station.example/app"); startActivity(Intent.createChooser(send, "Sender teilen")); }); track.addView(share, new LinearLayout.LayoutParams(dp(48), dp(48))); margin(root, track, 28);

        LinearLayout player = new LinearLayout(this); player.setGravity(Gravity.CENTER_VERTICAL);
        player.setPadding(dp(24), dp(12), dp(24), dp(12));
        player.setBackgroundColor(0xFF1C1C1F);
        LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
        TextView stationName = text("Antenne Spremberg", 14, WHITE, true); stationName.setGravity(Gravity.START);
        labels.addView(stationName);
        status = text("Player wird geladen …", 12, MUTED, false); status.setGravity(Gravity.START); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        margin(labels, status, 4); player.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Disabled until the controller connects in onStart. The press pulse shrinks to 94% and
        // springs back over 180 ms, and it runs only when the system allows animators.
        play = new PlaybackButton(this); play.setTag("radio-play"); play.setOnClickListener(view -> { if (ValueAnimator.areAnimatorsEnabled()) { play.animate().cancel(); play.setScaleX(.94f); play.setScaleY(.94f); play.animate().scaleX(1).scaleY(1).setDuration(180).start(); } toggle(); }); play.setEnabled(false); play.setAlpha(1); player.addView(play, new LinearLayout.LayoutParams(dp(64), dp(64)));

        LinearLayout levels = new LinearLayout(this); levels.setGravity(Gravity.CENTER_VERTICAL);
        ImageView soundIcon = new ImageView(this); soundIcon.setImageResource(R.drawable.ic_volume); soundIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); levels.addView(soundIcon, new LinearLayout.LayoutParams(dp(21), dp(21)));
        // The slider's range is the music stream's own maximum, and it starts at the current
        // level, so one step equals one system volume step.
        volume = new SeekBar(this); volume.setContentDescription("Lautstärke"); volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); volume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC)); volume.setProgressTintList(ColorStateList.valueOf(0xFFD2D2D8)); volume.setThumbTintList(ColorStateList.valueOf(WHITE)); volume.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF343437));
        // Only user drags write the volume, so setProgress in onResume does not write the value
        // back. Flag 0 suppresses the system volume UI.
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar seekBar,int progress,boolean user){ if(user)audio.setStreamVolume(AudioManager.STREAM_MUSIC,progress,0); } public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){} });
        LinearLayout.LayoutParams volParams = new LinearLayout.LayoutParams(0, dp(48), 1); volParams.leftMargin = dp(8); levels.addView(volume, volParams); margin(root, levels, 16);

        history = new HistoryView(this); root.addView(history);
        // The scroll view takes all remaining height (weight 1), which keeps the divider and
        // player bar pinned to the bottom.
        screen.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        View footerDivider = new View(this); footerDivider.setBackgroundColor(0xFF343437); screen.addView(footerDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        screen.addView(player, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(screen);
        entranceViews = new View[]{header, artFrame, track, levels, history};
        // Entrance animations run only on a fresh start, not when the activity is recreated from
        // saved state. Each view starts 65 ms after the previous one (0, 65, 130, 195, 260), and
        // only the artwork gets the true flag.
        if (state == null) for (int i = 0; i < entranceViews.length; i++) Motion.enter(entranceViews[i], i * 65L, i == 1);
    }

    /**
     * Solid rounded rectangle; the radius is given in dp and converted to pixels.
     */
    private GradientDrawable shape(int color,int radiusDp){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radiusDp)); return d; }
    /**
     * Clears the image and background tints so the drawable's own colours show. The transparent
     * shape only bounds the ripple. The click runs the same press pulse as the play button before
     * running the action.
     */
    private ImageButton iconButton(int resource,String description,Runnable action){ ImageButton b=new ImageButton(this); b.setImageResource(resource); b.setImageTintList(null); b.setBackgroundTintList(null); b.setContentDescription(description); b.setScaleType(ImageView.ScaleType.FIT_CENTER); b.setPadding(dp(12),dp(12),dp(12),dp(12)); b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF),shape(0,30),null)); b.setOnClickListener(v->{ if (ValueAnimator.areAnimatorsEnabled()) { b.animate().cancel(); b.setScaleX(.94f); b.setScaleY(.94f); b.animate().scaleX(1).scaleY(1).setDuration(180).start(); } action.run(); }); return b; }
    /**
     * Returns early if the info sheet is already showing, so repeated taps do not stack dialogs.
     */
    private void info(){ if (infoDialog != null && infoDialog.isShowing()) return;
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20),dp(18),dp(20),dp(20));
        // Header of the sheet: title and installed version on the left, and a close button that
        // dismisses infoDialog.
        LinearLayout heading=new LinearLayout(this); heading.setGravity(Gravity.CENTER_VERTICAL); LinearLayout titles=new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); TextView title=text("Antenne Spremberg",21,WHITE,true); title.setGravity(Gravity.START); titles.addView(title); TextView version=text("Version "+versionName,12,MUTED,false); version.setGravity(Gravity.START); margin(titles,version,5); heading.addView(titles,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); Button close=link("×", ()->infoDialog.dismiss()); close.setTextSize(26); close.setContentDescription("Info schließen"); heading.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48))); box.addView(heading);
        addInfoRow(box,"Website","station.example",()->open("https://station.example"));
        addInfoRow(box,"Impressum","Betreiber und Kontakt",()->open("https://station.example/impressum"));
        addInfoRow(box,"Datenschutz","Deine Daten und Rechte",this::privacy);
        // The last row is fixed when the sheet is built. If a release is already known, it opens
        // the update dialog; otherwise it starts a manual check, which reports its outcome even
        // when nothing is found.
        addInfoRow(box,availableUpdate==null?"Nach Updates suchen":"Update verfügbar",availableUpdate==null?"Installiert: "+versionName:"Neue Version: "+availableUpdate.name,()->{ if(availableUpdate!=null) showUpdate(); else checkUpdate(true); });
        ScrollView sheetScroll=new ScrollView(this); sheetScroll.setFillViewport(false); sheetScroll.addView(box);
        // The window animation is set before show(), and sizing and position are applied after
        // show() so they act on the shown window.
        infoDialog=new AlertDialog.Builder(this).setView(sheetScroll).create(); prepareSheetMotion(infoDialog); infoDialog.show(); styleSheet(infoDialog); }
    /**
     * Each row dismisses the info sheet before running its action, so the action's own dialog or
     * browser is not layered over it. Screen readers announce "label, value" on the row, and the
     * inner texts are hidden to avoid reading them twice.
     */
    private void addInfoRow(LinearLayout box,String label,String value,Runnable action){ LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(16),dp(14),dp(14),dp(14)); row.setMinimumHeight(dp(72)); row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18FFFFFF),shape(0xFF303033,15),null)); row.setFocusable(true); row.setContentDescription(label+", "+value); row.setOnClickListener(v->{ infoDialog.dismiss(); action.run(); }); LinearLayout text=new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); TextView labelText=text(label,15,WHITE,true); labelText.setGravity(Gravity.START); text.addView(labelText); TextView supportingText=text(value,12,MUTED,false); supportingText.setGravity(Gravity.START); margin(text,supportingText,4); row.addView(text,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); TextView chevron=text("›",25,MUTED,false); chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(chevron,new LinearLayout.LayoutParams(dp(24),ViewGroup.LayoutParams.WRAP_CONTENT)); margin(box,row,10); }
    /**
     * Turns the dialog into a bottom sheet: the width is the screen width minus 24dp, capped at
     * 480dp, and it sits 12dp above the bottom edge.
     */
    private void styleSheet(AlertDialog dialog){ Window w=dialog.getWindow(); if(w==null)return; w.setBackgroundDrawable(shape(0xFF242426,26)); w.setGravity(Gravity.BOTTOM); w.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels-dp(24),dp(480)),WindowManager.LayoutParams.WRAP_CONTENT); WindowManager.LayoutParams attrs=w.getAttributes(); attrs.y=dp(12); w.setAttributes(attrs);
        // Runs after layout, when the real height is known, and caps it at 82% of the screen
        // height. On a 2400 px screen the cap is 1968 px. It does nothing if the dialog was
        // already dismissed.
        w.getDecorView().post(()->{ if(!dialog.isShowing())return; int maxHeight=Math.round(getResources().getDisplayMetrics().heightPixels*.82f); if(w.getDecorView().getHeight()>maxHeight)w.setLayout(w.getAttributes().width,maxHeight); }); }
    /**
     * Uses the sheet animation style only when animators are enabled; 0 turns window animations
     * off.
     */
    private void prepareSheetMotion(AlertDialog dialog){ if (dialog.getWindow() != null) dialog.getWindow().setWindowAnimations(ValueAnimator.areAnimatorsEnabled() ? R.style.SheetMotion : 0); }
    /**
     * resumed is set first because update(), setTextSmooth and maybeShowUpdate all check it. The
     * volume is read again because it may have changed elsewhere. The first periodic check comes
     * five minutes later, since onStart has already checked.
     */
    @Override protected void onResume(){ super.onResume(); resumed=true; history.start(); signal.setForeground(true); update(); volume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC)); maybeShowUpdate(); refresh.postDelayed(periodicUpdate,300_000L); }
    /**
     * Jumps every animated view to its final state so nothing is left half-faded on return. It
     * also stops the periodic release check and the history refresh.
     */
    @Override protected void onPause(){ history.stop(); resumed=false; signal.setForeground(false); if (entranceViews != null) for (View view : entranceViews) Motion.settle(view); Motion.settle(songTitle); Motion.settle(songArtist); Motion.settle(play); Motion.settle(updateButton); refresh.removeCallbacks(periodicUpdate); super.onPause(); }
    /**
     * Marks a new visit for the prompt logic before checking, then starts a release check on the
     * worker.
     */
    @Override protected void onStart(){ super.onStart(); updatePrompt.newVisit(); checkUpdate(false);
        // The logo and cover bytes are fetched off the main thread. If the activity is still
        // alive, the UI callback shows the logo and rebuilds the current media item with the cover
        // as front-cover artwork data, so the session's metadata carries it.
        updateWorker.execute(() -> { Bitmap logo = AppBranding.refresh(getApplicationContext()); byte[] art = AppBranding.artwork(getApplicationContext()); runOnUiThread(() -> { if (isDestroyed() || isFinishing()) { logo.recycle(); return; } stationArt.setImageBitmap(logo); headerLogo.setImageBitmap(logo); if (controller != null && controller.getCurrentMediaItem() != null && art != null) { MediaItem current = controller.getCurrentMediaItem(); controller.replaceMediaItem(0, current.buildUpon().setMediaMetadata(current.mediaMetadata.buildUpon().setArtworkData(art, MediaMetadata.PICTURE_TYPE_FRONT_COVER).build()).build()); } }); });
        // connection identifies the current request. A future that completes after onStop has
        // released it, or after a newer onStart has replaced it, is ignored. The callback runs on
        // the UI thread. On failure the status line shows an error and the play button stays
        // disabled.
        ListenableFuture<MediaController> future = new MediaController.Builder(this, new SessionToken(this, new ComponentName(this, RadioService.class))).buildAsync(); connection = future; future.addListener(() -> { if (connection != future) return; try { controller = future.get(); controller.addListener(listener); play.setEnabled(true); update(); } catch (Exception e) { status.setText("Player konnte nicht gestartet werden. App bitte erneut öffnen."); } }, this::runOnUiThread); }
    /**
     * Removes the listener before dropping the controller, then releases the future, which covers
     * both a finished and a pending connection. Disabling play keeps taps from reaching a null
     * controller.
     */
    @Override protected void onStop(){ if (controller != null) { controller.removeListener(listener); controller = null; } if (connection != null) { MediaController.releaseFuture(connection); connection = null; } play.setEnabled(false); play.setAlpha(1); super.onStop(); }
    /**
     * Treats "wants to play and has no error" as playing, and stops it with pause plus stop.
     * Otherwise, including after an error, it jumps to the default (live) position, prepares again
     * and plays.
     */
    private void toggle(){ if (controller == null) return; if (controller.getPlayWhenReady() && controller.getPlayerError() == null) { controller.pause(); controller.stop(); } else { controller.seekToDefaultPosition(); controller.prepare(); controller.play(); } update(); }
    /**
     * Any batch of player events triggers a full redraw, so no per-event handling is needed.
     */
    private final Player.Listener listener = new Player.Listener(){ @Override public void onEvents(Player p, Player.Events e){ update(); } };
    /**
     * ready means playback is requested and no error is pending. The button then shows its stop
     * form and is announced as "stop".
     */
    private void update(){ if (controller == null) return; boolean ready = controller.getPlayWhenReady() && controller.getPlayerError() == null; play.setAlpha(1f); play.setStop(ready); play.setContentDescription(ready ? "Radio stoppen" : "Radio starten"); signal.setPlaying(controller.isPlaying());
        // A blank title falls back to the station name. A missing artist, or the stream's generic
        // placeholder, falls back to the genre line.
        CharSequence title = controller.getMediaMetadata().title; CharSequence artist = controller.getMediaMetadata().artist; setTextSmooth(songTitle, title == null || title.toString().trim().isEmpty() ? "Antenne Spremberg" : title); setTextSmooth(songArtist, artist == null || artist.toString().equals("Live aus Beispielstadt") ? "Charts · Mainstream · Techno" : artist);
        // Status priority: an error first, then buffering while playback is requested, then
        // actually playing. After that comes "interrupted" when playback is requested but not
        // running, and "ready" otherwise.
        if (controller.getPlayerError() != null) { status.setText("Keine Verbindung. Erneut versuchen."); play.setContentDescription("Erneut versuchen"); } else if (ready && controller.getPlaybackState() == Player.STATE_BUFFERING) status.setText("Verbinden …"); else if (controller.isPlaying()) status.setText("●  Live"); else status.setText(ready ? "Unterbrochen" : "Bereit"); }
    /**
     * Static privacy notice with three buttons: one opens the full privacy page, one opens the
     * stream host's privacy page, and one just closes the dialog.
     */
    private void privacy(){ new AlertDialog.Builder(this).setTitle("Datenschutz in der App").setMessage("Verantwortlich: Max Mustermann, Musterstraße 1, 12345 Musterstadt. Kontakt: info@station.example.\n\nDie App benötigt kein Konto und enthält keine eigenen Analyse- oder Werbe-SDKs. Beim Start der Wiedergabe verbindet sie sich mit stream.laut.fm. Dabei erhält der Streamanbieter unter anderem deine IP-Adresse und technische Verbindungsdaten. Im Stream können Werbespots laufen.\n\nBeim Öffnen, Zurückkehren und während der Nutzung alle fünf Minuten prüft die App auf station.example, ob eine neue Version verfügbar ist. Dabei werden IP-Adresse und technische Verbindungsdaten an unseren Server und Cloudflare übermittelt, keine Gerätekennung und kein Hörverlauf.\n\nDie Wiedergabe läuft auf Wunsch im Hintergrund. Du kannst sie in der App oder über die Android-Mediensteuerung anhalten.\n\nFür den Songverlauf lädt die App während der sichtbaren Nutzung alle 30 Sekunden die letzten Sendertitel über station.example (unser Server fragt laut.fm ab). Cover werden anhand von Künstler und Songtitel bei api.deezer.com gesucht und von dzcdn.net geladen. Diese Anbieter erhalten dabei deine IP-Adresse und technische Verbindungsdaten. Cover werden nur im Arbeitsspeicher zwischengespeichert; es wird kein persönlicher Hörverlauf angelegt.\n\nDas Senderlogo wird beim Öffnen von unserer Website geladen und für die Offline-Anzeige auf deinem Gerät gespeichert. Website-Links öffnen deinen Browser. Unsere Website nutzt Cloudflare. Weitere Angaben zu Rechtsgrundlagen, Anbietern und deinen Rechten findest du in unserer Datenschutzerklärung.") .setPositiveButton("Datenschutzerklärung",(d,w)->open("https://station.example/datenschutz#android-app")).setNeutralButton("laut.fm",(d,w)->open("https://laut.fm/pages/privacy")).setNegativeButton("Schließen",null).show(); }
    /**
     * If no app can open the link, the URL is shown in a dialog instead, so the user still sees
     * the address.
     */
    private void open(String url){ try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }catch(ActivityNotFoundException e){ new AlertDialog.Builder(this).setMessage(url).setPositiveButton("OK",null).show(); } }
    /**
     * Drops pending callbacks and dismisses open dialogs so no window outlives the activity.
     * shutdownNow interrupts any running worker task, and the history view is closed.
     */
    @Override protected void onDestroy(){ refresh.removeCallbacksAndMessages(null); if (updateDialog != null) updateDialog.dismiss(); if (infoDialog != null) infoDialog.dismiss(); updateWorker.shutdownNow(); history.close(); super.onDestroy(); }
    /**
     * Copies availableUpdate into a local, so the download button opens the URL of the release
     * that was shown. Button colours are set after show(), because the dialog creates its buttons
     * then.
     */
    private void showUpdate() { AppRelease release = availableUpdate; if (release == null || !resumed) return; if (updateDialog != null && updateDialog.isShowing()) return; updateDialog = new AlertDialog.Builder(this).setTitle("Update verfügbar").setMessage("Antenne Spremberg " + release.name + (release.notes.isEmpty() ? "" : "\n\n" + release.notes)).setPositiveButton("Herunterladen", (dialog, which) -> open(release.url)).setNegativeButton("Später", null).create(); prepareSheetMotion(updateDialog); updateDialog.show(); styleSheet(updateDialog); updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ACCENT); updateDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(MUTED); }
    /**
     * The automatic prompt runs only while resumed, with a known release and no dialog open, and
     * only if updatePrompt agrees for this release code.
     */
    private void maybeShowUpdate() { AppRelease release = availableUpdate; if (!resumed || release == null || (updateDialog != null && updateDialog.isShowing()) || !updatePrompt.shouldShow(release.code)) return; showUpdate(); }
    /**
     * succeeded is true only when the check got a valid answer. Then the stored release and the
     * header button follow the result, and the reveal animation runs only when the button becomes
     * newly visible. After a failed check, the previous state stays. A manual check always
     * answers: it shows the dialog, "up to date" or "unreachable". An automatic check defers to
     * maybeShowUpdate.
     */
    void receiveRelease(AppRelease release, boolean succeeded, boolean manual) { if (isFinishing() || isDestroyed()) return; if (succeeded) { boolean shouldReveal = release != null && updateButton.getVisibility() != View.VISIBLE; availableUpdate = release; updateButton.setVisibility(release == null ? View.GONE : View.VISIBLE); if (shouldReveal && resumed) Motion.enter(updateButton, 0, true); } if (release != null) { updateButton.setText("Update"); updateButton.setContentDescription("Update auf Version " + release.name); } if (manual && resumed) { if (release != null) { updatePrompt.shouldShow(release.code); showUpdate(); } else new AlertDialog.Builder(this).setMessage(succeeded ? "Deine App ist aktuell." : "Updates gerade nicht erreichbar.").setPositiveButton("OK", null).show(); } else maybeShowUpdate(); }
    // The release response is small; anything over 32 KiB is rejected. A failed check is reported with succeeded == false.
    // A manual tap during a running check is not dropped: manualCheckWaiting makes that check answer it.
    private boolean manualCheckWaiting;
    private void checkUpdate(boolean manual){ if (checkingUpdate) { manualCheckWaiting |= manual; return; } checkingUpdate = true; updateWorker.execute(() -> { AppRelease found = null; boolean succeeded = false; try { HttpsURLConnection http = (HttpsURLConnection) new URL("https://station.example/api/app/release").openConnection(); try { http.setConnectTimeout(8_000); http.setReadTimeout(8_000); http.setUseCaches(false); http.setInstanceFollowRedirects(false); http.setRequestProperty("Accept", "application/json"); http.setRequestProperty("User-Agent", "PrivaBex-Android/1"); if (http.getResponseCode() != 200) throw new IOException("Release unavailable"); try (InputStream input = http.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > 32 * 1024) throw new IOException("Response too large"); output.write(buffer, 0, read); } found = AppRelease.newer(new JSONObject(output.toString(StandardCharsets.UTF_8.name())), installedVersion); } succeeded = true; } finally { http.disconnect(); } } catch (Exception ignored) { } finally { checkingUpdate = false; } final AppRelease result = found; final boolean ok = succeeded; runOnUiThread(() -> { boolean answer = manual || manualCheckWaiting; manualCheckWaiting = false; receiveRelease(result, ok, answer); }); }); }
    /**
     * Flat text button with no minimum width, so short labels such as "×" or "Update" keep their
     * natural size.
     */
    private Button link(String label,Runnable action){ Button b=new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(12); b.setTextColor(MUTED); b.setBackgroundColor(0); b.setPadding(dp(6),dp(8),dp(6),dp(8)); b.setMinWidth(0); b.setMinimumWidth(0); b.setOnClickListener(v->action.run()); return b; }
    /**
     * Text is centred by default; callers that need start alignment override the gravity.
     */
    private TextView text(String s,int sp,int color,boolean bold){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER); if(bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    /**
     * Identical text returns early, so the frequent update() calls do not restart the animation.
     * When resumed with animators on, new text fades in from 35% opacity and 4dp lower over 280
     * ms.
     */
    private void setTextSmooth(TextView textView, CharSequence value) { if (TextUtils.equals(textView.getText(), value)) return; Motion.settle(textView); textView.setText(value); if (resumed && ValueAnimator.areAnimatorsEnabled()) { textView.setAlpha(.35f); textView.setTranslationY(dp(4)); textView.animate().alpha(1).translationY(0).setStartDelay(0).setDuration(280).start(); } }
    /**
     * Adds the child at full width and wrap height, with a top margin given in dp.
     */
    private void margin(LinearLayout parent, View child, int dpTop){ LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin=dp(dpTop); parent.addView(child,params); }
    /**
     * Converts dp to pixels, rounded to the nearest pixel. At density 2.75, dp(28) gives 77.
     */
    private int dp(int value){ return Math.round(value * getResources().getDisplayMetrics().density); }
}
