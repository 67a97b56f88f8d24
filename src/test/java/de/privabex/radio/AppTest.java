/*
 * Drives the whole app under Robolectric. Each test copies the stub data into a temporary folder,
 * binds RadioService and launches MainActivity through AndroidHost. It then taps views found by
 * tag or content description and asserts on the visible texts, the session, the started intents
 * and the dialogs. The properties stubs.down and stubs.slow, and rewrites of the copied JSON or
 * logo files, change what the stub servers answer from the next request on, so where a test sets
 * them decides which step they affect. The service field is shared with the @After step, and
 * @Before clears the state that would otherwise pass from one test to the next.
 */
package de.privabex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaSession;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stubs.AndroidHost;

/** What the app does, run as the start command runs it: the stand-ins up (StubListener), the app from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AndroidHost.RealTimeAudioTrack.class)
public class AppTest {
    private RadioService service;

    /**
     * Runs after every test, failing ones included, so a session never lives on into the next
     * test.
     */
    @After
    public void stopService() {
        if (service != null) service.onDestroy();   // the session's id is free again for the next test
    }

    /**
     * JUnit creates this folder empty for each test and deletes it afterwards; data points at its
     * root.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /** The stand-ins' data for this test: a copy of stubs/data that the test may change. */
    private Path data;

    /**
     * Properties are cleared first, so a failure mode set by an earlier test cannot reach this
     * one. The stored logo is deleted so that AppBranding has to fetch it again; the logo test
     * asserts that the file reappears.
     */
    @Before
    public void fresh() throws IOException {
        System.clearProperty("stubs.down");
        System.clearProperty("stubs.slow");
        // The stored logo lives in the app's files directory, not in the temporary folder, so
        // JUnit would not remove it; delete simply returns false when there is none.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "sender-logo.png").delete();
        data = folder.getRoot().toPath();
        // Files.walk yields the root first and each directory before its contents, so every
        // directory is created before the files inside it; REPLACE_EXISTING lets the root land on
        // the already existing folder. For example, stubs/data/covers/weiter.png is copied to
        // data/covers/weiter.png.
        try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, data.resolve(Path.of("stubs/data").relativize(file)), StandardCopyOption.REPLACE_EXISTING);
        }
        // Set only after the copy is complete, so the stub servers never read a half-copied
        // folder.
        System.setProperty("stubs.data", data.toString());
    }

    /** Lets the app run until the screen shows the text, for at most 20 s. */
    private static List<String> until(View root, String text) {
        // Polls in 100 ms steps and stops as soon as the text appears. The texts are returned
        // either way, so callers assert for themselves and a failure message shows the whole
        // screen.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !AndroidHost.texts(root).contains(text); ) AndroidHost.run(100);
        return AndroidHost.texts(root);
    }

    /**
     * The framework matches every view whose content description contains the text, ignoring case,
     * so get(0) is the first match in tree order. When nothing matches, it throws and fails the
     * test.
     */
    private static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /**
     * With the servers down from the launch on, the screen must still show the idle state, the
     * station texts and an enabled play button.
     */
    @Test
    public void opensTheScreenAndConnectsThePlayer() {
        service = AndroidHost.bindRadioService();
        // Set after binding but before the launch, so only requests from the launch onward fail.
        System.setProperty("stubs.down", "true");
        ActivityController<MainActivity> app = AndroidHost.launch();
        View root = app.get().getWindow().getDecorView();
        List<String> texts = AndroidHost.texts(root);
        assertTrue(texts.toString(), texts.contains("Bereit"));
        assertTrue(texts.contains("Radio Beispiel"));
        assertTrue(texts.contains("LIVE RADIO"));
        assertTrue(root.findViewWithTag("radio-play").isEnabled());
        // With no stored logo and no reachable server, the cached logo is 256 pixels wide, the
        // same width the logo test expects once a custom logo is withdrawn.
        assertEquals(256, AppBranding.cached(app.get()).getWidth());
    }

    @Test
    public void playsAndStopsAndRetriesAfterAnError() {
        service = AndroidHost.bindRadioService();
        System.setProperty("stubs.down", "true");
        View root = AndroidHost.launch().get().getWindow().getDecorView();
        View play = root.findViewWithTag("radio-play");
        play.performClick();
        // The error text and the button's description both change, so the same button now means
        // retry.
        List<String> texts = until(root, "Keine Verbindung. Erneut versuchen.");
        assertTrue(texts.toString(), texts.contains("Keine Verbindung. Erneut versuchen."));
        assertEquals("Erneut versuchen", play.getContentDescription());

        // Cleared before the second tap, so the retry reaches the stream.
        System.clearProperty("stubs.down");
        play.performClick();
        // The expected text has two spaces after the dot; until matches whole texts exactly.
        texts = until(root, "●  Live");
        assertTrue(texts.toString(), texts.contains("●  Live"));
        assertEquals("Radio stoppen", play.getContentDescription());
        play.performClick();
        // Gives the stop 500 ms to reach the player and come back to the screen as the idle text.
        AndroidHost.run(500);
        assertTrue(AndroidHost.texts(root).contains("Bereit"));
        assertEquals("Radio starten", play.getContentDescription());
    }

    @Test
    public void showsTheStreamTitlesAndTheStationWhenStopped() throws IOException {
        // Written before binding, so this line is the first title the stream sends.
        Files.writeString(data.resolve("playlist.txt"), "Testband - Ein Lied - Remix\n");
        service = AndroidHost.bindRadioService();
        View root = AndroidHost.launch().get().getWindow().getDecorView();
        root.findViewWithTag("radio-play").performClick();
        List<String> texts = until(root, "Ein Lied - Remix");
        // The raw title is split at its first " - ": the part before it becomes the artist, the
        // rest the title. The session's metadata must carry the same split as the screen.
        assertTrue(texts.toString(), texts.contains("Ein Lied - Remix"));
        assertTrue(texts.contains("Testband"));
        MediaMetadata session = service.getSessions().get(0).getPlayer().getMediaMetadata();
        assertEquals("Ein Lied - Remix", session.title.toString());
        assertEquals("Testband", session.artist.toString());

        root.findViewWithTag("radio-play").performClick();
        // After a stop, the screen falls back to the station name and genre line.
        texts = until(root, "Radio Beispiel");
        assertTrue(texts.toString(), texts.contains("Radio Beispiel"));
        assertTrue(texts.contains("Charts · Mainstream · Techno"));
        // The session's artist differs from the screen here: it is the fallback artist that
        // NowPlaying gives for a missing title.
        assertEquals("Live aus Beispielstadt", service.getSessions().get(0).getPlayer().getMediaMetadata().artist.toString());
    }

    @Test
    public void postsTheNotificationAndAdmitsOnlyItsOwnControllers() throws Exception {
        service = AndroidHost.bindRadioService();
        View root = AndroidHost.launch().get().getWindow().getDecorView();
        root.findViewWithTag("radio-play").performClick();
        until(root, "●  Live");
        // Playback must have put the service in the foreground with a notification that uses
        // ic_radio as its small icon.
        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_radio, notification.getSmallIcon().getResId());
        MediaSession session = service.getSessions().get(0);
        // Tapping the notification or session must open MainActivity.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(session.getSessionActivity()).getSavedIntent().getComponent().getClassName());

        // The session's connect callback is not public, so reflection reaches it through getImpl.
        // Calling it directly tests the service's acceptance decision without a real controller
        // app.
        Method getImpl = MediaSession.class.getDeclaredMethod("getImpl");
        getImpl.setAccessible(true);
        Object impl = getImpl.invoke(session);
        Method onConnect = impl.getClass().getMethod("onConnectOnHandler", MediaSession.ControllerInfo.class);
        onConnect.setAccessible(true);
        // A controller from any other package is refused, one from the app's own package is
        // accepted.
        assertFalse(connects(impl, onConnect, "com.example.other"));
        assertTrue(connects(impl, onConnect, service.getPackageName()));

        // Playback is stopped first, and only then is the task removed; the service must then stop
        // itself.
        root.findViewWithTag("radio-play").performClick();
        AndroidHost.run(500);
        service.onTaskRemoved(null);
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
    }

    private static boolean connects(Object impl, Method onConnect, String packageName) throws Exception {
        // Only the package name differs between calls. The session's verdict is the isAccepted
        // flag of the returned connection result.
        MediaSession.ControllerInfo controller = MediaSession.ControllerInfo.createTestOnlyControllerInfo(packageName, 1, 10_001, 1_004_001, 2, false, Bundle.EMPTY);
        return ((MediaSession.ConnectionResult) onConnect.invoke(impl, controller)).isAccepted;
    }

    @Test
    public void sharesTheStationAndFollowsTheVolume() {
        service = AndroidHost.bindRadioService();
        ActivityController<MainActivity> app = AndroidHost.launch();
        View root = app.get().getWindow().getDecorView();
        described(root, "Sender teilen").performClick();
        // The share tap starts a chooser, which carries the actual send intent in EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(app.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the station name, an en dash, and the app page address.
        assertEquals("Antenne Spremberg – https://station.example/app", send.getStringExtra(Intent.EXTRA_TEXT));

        AudioManager audio = app.get().getSystemService(AudioManager.class);
        SeekBar volume = (SeekBar) described(root, "Lautstärke");
        // The listener is called directly with fromUser true, as a drag would call it; the music
        // stream's volume must follow it.
        Shadows.shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The volume changes while the activity is paused, so the bar can only show 5 if resume
        // reads the volume again.
        app.pause();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app.resume();
        assertEquals(5, volume.getProgress());
    }

    @Test
    public void offersANewerReleaseAndAnswersTheManualCheck() throws IOException {
        service = AndroidHost.bindRadioService();
        ActivityController<MainActivity> app = AndroidHost.launch();
        View root = app.get().getWindow().getDecorView();
        // Waits for the banner text, which appears once the start check finds a newer release;
        // that check also opens the dialog by itself.
        until(root, "Update");
        assertEquals(View.VISIBLE, root.findViewWithTag("update-banner").getVisibility());
        AlertDialog dialog = app.get().updateDialog;
        assertTrue(dialog.isShowing());
        // The dialog message is the app name with the version name, a blank line, then the release
        // notes.
        assertEquals("Antenne Spremberg 1.5.0\n\nSongverlauf mit Covern", Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.run(100);
        // The positive button starts an ACTION_VIEW intent for the download address built from the
        // release's download_path.
        Intent download = Shadows.shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://station.example/api/app/download/3f6c2a9e0b1d4c7e8a5f2b6d9c0e1a3b4c5d6e7f8091a2b3c4d5e6f708192a3b.apk", download.getDataString());

        // Any later check now finds no release. The stop and start cycle that follows makes the
        // app check again, which hides the banner.
        Files.writeString(data.resolve("release.json"), "{\"available\": false}");
        app.pause().stop().start().resume();
        AndroidHost.run(2_000);
        assertEquals(View.GONE, root.findViewWithTag("update-banner").getVisibility());
        assertEquals("Deine App ist aktuell.", checkManually(root));
        System.setProperty("stubs.slow", "true");   // the check of the start still runs when the row is tapped, and answers it
        app.pause().stop().start().resume();
        assertEquals("Deine App ist aktuell.", checkManually(root));
        System.clearProperty("stubs.slow");
        System.setProperty("stubs.down", "true");
        // With the servers down, the manual check answers with its own message instead of the
        // up-to-date one.
        assertEquals("Updates gerade nicht erreichbar.", checkManually(root));
    }

    /** Taps the info sheet's last row and returns the message of the dialog that the check answers with. */
    private static String checkManually(View root) {
        // Resetting first means getLatestAlertDialog can only return the dialog opened by this
        // check. If none opens, the shadow call fails with an exception.
        ShadowAlertDialog.reset();
        // A row's content description is its title and its detail joined by ", ".
        infoRow(root, "Nach Updates suchen, Installiert: 1.4.3");
        AndroidHost.run(2_000);
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the info sheet and taps its row. */
    private static void infoRow(View root, String description) {
        // Opens the sheet anew on each call; the row is then looked up in the sheet's own window,
        // not the activity's.
        described(root, "Info").performClick();
        described(ShadowDialog.getLatestDialog().getWindow().getDecorView(), description).performClick();
    }

    @Test
    public void showsTheLastFinishedSongsWithTheirCovers() {
        service = AndroidHost.bindRadioService();   // the history of stubs/data/history.json
        ActivityController<MainActivity> app = AndroidHost.launch();
        View root = app.get().getWindow().getDecorView();
        // Waits for the newest song, then gives the covers 3 s more to load.
        until(root, "Weiter so");
        AndroidHost.run(3_000);
        List<String> texts = AndroidHost.texts(root);
        // The slice runs between the heading and the credits line. Each song gives three entries,
        // newest first: the cover ImageView as its bracketed description (it has no text), the
        // title, and the artist.
        assertEquals(List.of("[Cover: Weiter so]", "Weiter so", "Mara Muster", "[Cover: Herbstlicht]", "Herbstlicht", "Die Beispiele",
                "[Cover: Ohne Cover]", "Ohne Cover", "Unbekannte Band", "[Cover: Zwei Stimmen (feat. Chor)]", "Zwei Stimmen (feat. Chor)", "Kai Test & Lena Probe",
                "[Cover: Nachtfahrt]", "Nachtfahrt", "Mara Muster"), texts.subList(texts.indexOf("Zuletzt gespielt") + 1, texts.indexOf("Cover: Deezer · Titel: laut.fm")));
        // Titles starting with "Ohne" or "Zwei" must not show a 64-pixel cover; all the others
        // must. The title is the assertion's message.
        for (String title : List.of("Weiter so", "Herbstlicht", "Nachtfahrt", "Ohne Cover", "Zwei Stimmen (feat. Chor)")) {
            Bitmap cover = ((BitmapDrawable) ((ImageView) described(root, "Cover: " + title)).getDrawable()).getBitmap();
            assertEquals(title, !title.startsWith("Ohne") && !title.startsWith("Zwei"), cover.getWidth() == 64);   // the covers in stubs/data/covers
        }

        // With the servers down, resume starts a refresh that fails. The error text appears while
        // the list already shown stays.
        System.setProperty("stubs.down", "true");
        app.pause().resume();
        texts = until(root, "Aktualisierung gerade nicht möglich");
        assertTrue(texts.toString(), texts.contains("Aktualisierung gerade nicht möglich"));
        assertTrue(texts.contains("Weiter so"));
    }

    @Test
    public void opensTheInfoSheetOnceAndItsLinks() throws IOException {
        // No release is offered, so no update dialog opens and becomes the latest dialog instead
        // of the sheet.
        Files.writeString(data.resolve("release.json"), "{\"available\": false}");
        service = AndroidHost.bindRadioService();
        ActivityController<MainActivity> app = AndroidHost.launch();
        View root = app.get().getWindow().getDecorView();
        AndroidHost.run(1_000);
        described(root, "Info").performClick();
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        View rows = sheet.getWindow().getDecorView();
        assertTrue(AndroidHost.texts(rows).containsAll(List.of("Website", "Impressum", "Datenschutz")));
        // A second tap on Info while the sheet is showing must not open another dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        described(root, "Info").performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Tapping a row closes the sheet and opens its address with ACTION_VIEW.
        described(rows, "Website, station.example").performClick();
        assertFalse(sheet.isShowing());
        Intent website = Shadows.shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://station.example", website.getDataString());

        // From here on, startActivity fails when no activity resolves the intent. The app then
        // answers with a dialog: for the imprint it shows the address as the message, for privacy
        // a dialog with its own title.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no browser on this device
        infoRow(root, "Impressum, Betreiber und Kontakt");
        assertEquals("https://station.example/impressum", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        infoRow(root, "Datenschutz, Deine Daten und Rechte");
        assertEquals("Datenschutz in der App", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void showsAndKeepsTheStationsOwnLogoUntilItIsWithdrawn() throws IOException {
        service = AndroidHost.bindRadioService();
        ActivityController<MainActivity> app = AndroidHost.launch();
        ImageView art = (ImageView) described(app.get().getWindow().getDecorView(), "Senderlogo Antenne Spremberg");
        // The station's custom logo is 200 pixels wide, and the first refresh stores it as a file.
        assertEquals(200, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
        assertTrue(new File(app.get().getFilesDir(), "sender-logo.png").isFile());

        logo(100, 100);   // the same revision again: a new download would show this one
        app.pause().stop().start().resume();
        AndroidHost.run(2_000);
        // After a restart with the same revision, the logo stays at 200 pixels wide, not the 100
        // now served. The session's artwork bytes decode to the same 200-pixel logo.
        assertEquals(200, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
        byte[] artwork = service.getSessions().get(0).getPlayer().getMediaMetadata().artworkData;
        assertEquals(200, BitmapFactory.decodeByteArray(artwork, 0, artwork.length).getWidth());

        // A branding answer without a custom logo withdraws the stored one, and the screen returns
        // to the 256-pixel default.
        Files.writeString(data.resolve("branding.json"), "{\"revision\": \"a1b2c3d4e5f60718\", \"custom_logo\": false}");
        app.pause().stop().start().resume();
        AndroidHost.run(2_000);
        assertEquals(256, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aBadBrandingAnswerKeepsTheStoredLogo() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Calls the refresh directly, without an activity; the first good answer yields the
        // 200-pixel custom logo.
        assertEquals(200, AppBranding.refresh(context).getWidth());
        logo(100, 100);   // what a refresh that took a bad answer would show
        // Each answer differs from a good one in one point: an upper-case revision, a logo path
        // whose version is not the revision, then a served logo 10 001 pixels wide. Every time,
        // the stored 200-pixel logo must come back.
        keeps(context, "{\"revision\": \"A1B2C3D4E5F60719\", \"custom_logo\": true, \"logo_path\": \"/api/app/logo?v=A1B2C3D4E5F60719\"}");
        keeps(context, "{\"revision\": \"0000000000000001\", \"custom_logo\": true, \"logo_path\": \"/api/app/logo?v=a1b2c3d4e5f60718\"}");
        logo(10_001, 1);
        keeps(context, "{\"revision\": \"0000000000000002\", \"custom_logo\": true, \"logo_path\": \"/api/app/logo?v=0000000000000002\"}");
    }

    private void keeps(Context context, String branding) throws IOException {
        Files.writeString(data.resolve("branding.json"), branding);
        // The branding JSON is the assertion's message, so a failure names the answer that was
        // taken.
        assertEquals(branding, 200, AppBranding.refresh(context).getWidth());
    }

    /** Writes the logo that the branding stand-in serves. */
    private void logo(int width, int height) throws IOException {
        // Overwrites logo.png in this test's data copy. PNG is lossless, so the quality value 100
        // has no effect.
        try (FileOutputStream out = new FileOutputStream(data.resolve("logo.png").toFile())) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
