package de.privabex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import stubs.AndroidHost;

/** The jobs, run as the start command runs them: the stand-ins up (StubListener), the app from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    private RadioService service;

    @After
    public void stopService() {
        if (service != null) service.onDestroy();   // the session's id is free again for the next test
    }

    @Before
    public void fresh() {
        System.clearProperty("stubs.down");
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "sender-logo.png").delete();
    }

    @Test
    public void j1OpensTheScreenAndConnectsThePlayer() {
        service = AndroidHost.bindRadioService();
        System.setProperty("stubs.down", "true");
        ActivityController<MainActivity> app = AndroidHost.launch();
        View root = app.get().getWindow().getDecorView();
        List<String> texts = AndroidHost.texts(root);
        assertTrue(texts.toString(), texts.contains("Bereit"));
        assertTrue(texts.contains("Radio Beispiel"));
        assertTrue(texts.contains("LIVE RADIO"));
        assertTrue(root.findViewWithTag("radio-play").isEnabled());
        assertEquals(256, AppBranding.cached(app.get()).getWidth());
    }

    @Test
    public void j9SharesAndJ10FollowsTheVolume() {
        service = AndroidHost.bindRadioService();
        ActivityController<MainActivity> app = AndroidHost.launch();
        View root = app.get().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, "Sender teilen", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Intent chooser = Shadows.shadowOf(app.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Antenne Spremberg – https://station.example/app", send.getStringExtra(Intent.EXTRA_TEXT));

        AudioManager audio = app.get().getSystemService(AudioManager.class);
        found.clear();
        root.findViewsWithText(found, "Lautstärke", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        SeekBar volume = (SeekBar) found.get(0);
        Shadows.shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        app.pause();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app.resume();
        assertEquals(5, volume.getProgress());
    }
}
