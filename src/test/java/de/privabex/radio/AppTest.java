package de.privabex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import stubs.AndroidHost;

/** The jobs, run as the start command runs them: the stand-ins up (StubListener), the app from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    @Before
    public void fresh() {
        System.clearProperty("stubs.down");
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "sender-logo.png").delete();
    }

    @Test
    public void j1OpensTheScreenAndConnectsThePlayer() {
        AndroidHost.bindRadioService();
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
}
