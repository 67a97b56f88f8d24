/*
 * Stand-in for the Android device that hosts the app: Robolectric runs it, and this class does what
 * Android itself would do around it. It binds RadioService when a MediaController asks for it, offers
 * an MP3 decoder (Robolectric has none) and an audio output that plays in real time, starts the app
 * from its launcher intent, runs its loopers, and shows what the screen shows: the visible texts of
 * its views and a PNG of the screen.
 * main() is the README's start command: it starts the stand-in servers (StubServers), opens the app,
 * lets it run, then taps the buttons named in its arguments.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.media3.common.MimeTypes;
import de.privabex.radio.MainActivity;
import de.privabex.radio.RadioService;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class AndroidHost {
    private AndroidHost() {
    }

    /** Binds RadioService for the controllers that ask for it, as Android's service manager does. */
    public static RadioService bindRadioService() {
        addMp3Decoder();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, RadioService.class);
        Intent bind = new Intent("androidx.media3.session.MediaSessionService").setComponent(name);
        RadioService service = Robolectric.buildService(RadioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        return service;
    }

    /**
     * A device's MP3 decoder: each MP3 frame in gives one frame of 1152 silent stereo 16-bit samples
     * out (the stream stand-in sends silence).
     */
    private static void addMp3Decoder() {
        String name = "c2.host.mp3.decoder";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[1152 * 4]);
        }));
    }

    /**
     * A device's audio output: it plays what was written at the track's sample rate in real time
     * (Robolectric's own track counts all of it as played at once).
     */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private double played;
        private long since = -1;

        @Override
        @Implementation
        protected void play() {
            super.play();
            since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void native_pause() {
            getPlaybackHeadPosition();
            since = -1;
        }

        @Override
        @Implementation
        protected void flush() {
            super.flush();
            played = 0;
        }

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            if (since >= 0) played = Math.min(super.getPlaybackHeadPosition(), played + (now - since) * track.getSampleRate() / 1000.0);
            if (since >= 0) since = now;
            return (int) played;
        }
    }

    /** Starts the app as the launcher does, from the launch intent that its manifest gives. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        run(2_000);
        return controller;
    }

    /** Lets the app run for about the given time: the main looper and the app's own threads. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts and content descriptions of the visible views, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        else if (view.getContentDescription() != null) texts.add("[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void main(String[] args) {
        System.setProperty("host.taps", String.join(",", args));   // read inside Robolectric's sandbox
        StubServers servers = StubServers.start();
        try {
            for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
                System.err.println(failure.getTrace());
                System.exit(1);
            }
        } finally {
            servers.stop();
        }
        System.exit(0);
    }

    /** The app's run on the device: Robolectric starts its sandbox through a JUnit runner. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = RealTimeAudioTrack.class)
    public static final class Start {
        @Test
        public void start() throws Exception {
            bindRadioService();
            ActivityController<MainActivity> app = launch();
            run(3_000);
            show(app.get(), "start");
            for (String tag : System.getProperty("host.taps", "").split(",")) {
                if (tag.isEmpty()) continue;
                if (tag.equals("wait")) {   // lets the app run on for 25 s, past one title of the stream stand-in
                    run(25_000);
                    show(app.get(), tag);
                    continue;
                }
                View button = app.get().getWindow().getDecorView().findViewWithTag(tag);
                if (button == null) button = find(app.get().getWindow().getDecorView(), tag);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (button == null && dialog != null && dialog.isShowing()) button = find(dialog.getWindow().getDecorView(), tag);   // a row of an open sheet
                if (button == null) throw new IllegalArgumentException("nothing to tap: " + tag);
                button.performClick();
                run(4_000);
                show(app.get(), tag);
            }
            app.pause().stop().destroy();
        }

        private static View find(View view, String description) {
            String described = view.getContentDescription() == null ? "" : view.getContentDescription().toString();
            if (view.getVisibility() == View.VISIBLE && (described.equals(description) || described.startsWith(description + ", "))) return view;   // a row goes by its title too
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
            return null;
        }

        private static void show(Activity activity, String step) throws Exception {
            File png = new File("target/screen-" + step + ".png");
            screenshot(activity, png);
            System.out.println("== screen after " + step + " (" + png + ")");
            for (String text : texts(activity.getWindow().getDecorView())) System.out.println("  " + text.replace('\n', ' '));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                for (String text : texts(dialog.getWindow().getDecorView())) System.out.println("  " + text.replace('\n', ' '));
            }
        }
    }
}
