/*
 * Plays the station stream through a media session. One ExoPlayer holds a single live item whose
 * metadata is rewritten from in-stream ICY titles, and a MediaSession exposes it to the app's
 * activity, the notification and system controllers. onCreate builds the player, the item, the
 * session and the notification provider. onGetSession hands every accepted controller the same
 * session, and onDestroy releases the player and the session.
 */
package de.privabex.radio;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyInfo;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

public final class RadioService extends MediaSessionService {
    static final String STREAM = "https://stream.laut.fm/radio-beispiel";
    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        // Passing true lets the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
        // Pauses when audio output becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        // The network wake mode keeps the CPU and Wi-Fi awake while streaming with the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.addListener(new Player.Listener() {
            @Override
            public void onMetadata(Metadata metadata) {
                // A metadata batch may hold several entries. Each ICY entry updates the song, so
                // the last one wins.
                for (int index = 0; index < metadata.length(); index++) {
                    if (metadata.get(index) instanceof IcyInfo) {
                        updateSong(player, ((IcyInfo) metadata.get(index)).title);
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Passing null makes NowPlaying fall back to the station name and tagline.
                if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                    updateSong(player, null);
                }
            }
        });
        player.setMediaItem(new MediaItem.Builder()
                .setMediaId("antenne-spremberg")
                .setUri(STREAM)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle("Radio Beispiel")
                        .setArtist("Live aus Beispielstadt")
                        .setArtworkData(AppBranding.artwork(this), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                        .setIsPlayable(true)
                        .build())
                .build());
        // Tapping the notification or session opens MainActivity, and the intent is immutable.
        PendingIntent activity = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaSession.Builder(this, player)
                .setSessionActivity(activity)
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public MediaSession.ConnectionResult onConnect(MediaSession mediaSession, MediaSession.ControllerInfo controller) {
                        // Only this app and trusted system controllers may connect.
                        if (!getPackageName().equals(controller.getPackageName()) && !controller.isTrusted()) {
                            return MediaSession.ConnectionResult.reject();
                        }
                        return MediaSession.Callback.super.onConnect(mediaSession, controller);
                    }
                })
                .build();
        DefaultMediaNotificationProvider notifications = new DefaultMediaNotificationProvider.Builder(this).build();
        notifications.setSmallIcon(R.drawable.ic_radio);
        setMediaNotificationProvider(notifications);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
        return session;
    }

    /**
     * Replaces the metadata of item 0, the only item set in onCreate, and only when the title or
     * artist actually differs. Null metadata fields compare as empty text, so no redundant
     * replacement happens.
     */
    private static void updateSong(ExoPlayer player, String raw) {
        MediaItem current = player.getCurrentMediaItem();
        if (current == null) return;

        NowPlaying song = NowPlaying.parse(raw);
        if (song.title.contentEquals(current.mediaMetadata.title == null ? "" : current.mediaMetadata.title)
                && song.artist.contentEquals(current.mediaMetadata.artist == null ? "" : current.mediaMetadata.artist)) return;

        player.replaceMediaItem(0, current.buildUpon()
                .setMediaMetadata(current.mediaMetadata.buildUpon()
                        .setTitle(song.title)
                        .setArtist(song.artist)
                        .build())
                .build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away stops the service when there is no session, playback is not set to
        // play, or the stream has ended.
        if (session == null || !session.getPlayer().getPlayWhenReady() || session.getPlayer().getPlaybackState() == Player.STATE_ENDED) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before the session that wraps it, and session is then cleared.
        if (session != null) {
            session.getPlayer().release();
            session.release();
            session = null;
        }
        super.onDestroy();
    }
}
