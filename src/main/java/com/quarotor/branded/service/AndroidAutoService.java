/*
 * Exposes the app's audio to media browser clients, such as a car head unit, and turns their
 * transport commands into intents for the separate stream and podcast services. onCreate builds,
 * or reuses from the application object, one shared MediaSessionCompat, then registers its token
 * and the callback below. Browsing starts at a fixed root id. Its children are a Podcasts folder,
 * shown only when Realm holds a playlist, and a Listen Live item. Deeper levels are built by
 * PodcastService. Play, resume and stop branch on the application's current player type and
 * playing flags, and the protected helpers at the end let subclasses post a foreground
 * notification, create a MediaPlayer and publish playing state through the shared session.
 */
package com.quarotor.branded.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * onGetRoot returns this id and onLoadChildren matches it; any parent id that matches none of
     * the three constants is handed on as a deeper level.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";

    /**
     * onCustomAction compares incoming action names against these two values;
     * toggleMediaPlaybackState does not advertise them.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    private MediaSessionCompat.Token mSessionToken;

    /**
     * Each transport method maps to one of playAndroidAuto, resumeAndroidAuto or stopAndroidAuto,
     * and logs an analytics event only when the device is in car UI mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");

            // No media id comes with onPlay, so whichever player the application marks as current
            // is resumed.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                // Track
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }

        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");

            // stopAndroidAuto sends an intent only if the current player is reported playing, so a
            // pause while idle starts no service.
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                // Track
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");

            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                // Track
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);

            // A selected Listen Live item or podcast arrives here with its media id from
            // onLoadChildren.
            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                // Track
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");

            // The query and extras are not used; this behaves exactly like onPlay.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                // Track
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Any action other than the two jump constants is ignored.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                // Start podcast service to handle the jump backward action
                Intent jumpIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpIntent.setAction("com.quarotor.kmpt930.ACTION_PLAYER_BACKWARD");
                // startForegroundService lets the target start even when the app is in the
                // background; on Android O and later that service must then call startForeground
                // promptly, as the helper below does.
                ContextCompat.startForegroundService(AndroidAutoService.this, jumpIntent);
            }
            else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                // Start podcast service to handle the jump forward action
                Intent jumpIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpIntent.setAction("com.quarotor.kmpt930.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, jumpIntent);
            }
        }

        // Returning true marks a key as handled. The superclass is never called, so keys not
        // listed below, key-up events and other intents produce no transport call and return
        // false.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Check for media buttons
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Acting only on ACTION_DOWN makes each press act once rather than on both the
                // down and the up event.
                if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN) {
                    // Handle media button press
                    switch (ke.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // Handle play/pause button press
                            if (BrandedApplication.getContext().isPlaying()) {
                                stopAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            } else {
                                resumeAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }
                            return true;

                        // Unlike the toggle key, the play, pause and stop keys log no analytics.
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            // Handle play button press
                            resumeAndroidAuto();
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            // Handle pause button press
                            stopAndroidAuto();
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            // Handle stop button press
                            stopAndroidAuto();
                            return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Named as the session's media button component; it reads the key event and prints its action
     * but starts no playback itself. The field keeps only the last event received.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return;
                }
                try {
                    System.out.println(event.getAction());
                } catch (Exception e) {
                }
                // abortBroadcast affects only ordered broadcasts, where it stops lower-priority
                // receivers from getting this media button intent.
                abortBroadcast();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the MediaSession
        setupMediaSession();
    }

    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent mediaButtonPendingIntent;

        // FLAG_IMMUTABLE exists only from API 23, hence the version branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A fixed request code of 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one
            // PendingIntent instead of creating more.
            mediaButtonPendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(Intent.ACTION_MEDIA_BUTTON),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            mediaButtonPendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(Intent.ACTION_MEDIA_BUTTON),
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        // Keeping the session on the application object means a recreated service picks up the
        // existing session instead of opening a second one.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mediaButtonPendingIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
        // The controller is bound to the same token, whether the session is new or reused.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // setSessionToken may be set only once per service instance, because
        // MediaBrowserServiceCompat throws if a token is already set, so this method must run
        // once, from onCreate.
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);
        // On a reused session this replaces whatever callback an earlier instance installed, so
        // commands reach this instance.
        mSession.setCallback(mMediaSessionCallback);

    }

    /**
     * Every client gets the same root whatever its package or uid, and no root extras are sent.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Provide the root media ID
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        // The query runs before branching, but only the root and podcasts branches use it: the
        // root checks its size and the podcasts branch passes it on.
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        if (parentId.equals(ROOT_MEDIA_ID)) {

            // With no playlists the root lists only Listen Live; with three it lists two items,
            // the Podcasts folder first and then Listen Live.
            if (playlists.size() > 0) {
                // Add podcasts as a folder
                MediaDescriptionCompat.Builder podcastsDescription = new MediaDescriptionCompat.Builder();
                podcastsDescription.setMediaId(PODCASTS_MEDIA_ID);
                podcastsDescription.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastsDescription.setTitle("Podcasts");
                // Being browsable, opening this folder makes the client call onLoadChildren with
                // PODCASTS_MEDIA_ID.
                mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsDescription.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            // Add listen live as a playable item
            MediaDescriptionCompat.Builder listenLiveDescription = new MediaDescriptionCompat.Builder();
            listenLiveDescription.setMediaId(LISTEN_LIVE_MEDIA_ID);
            listenLiveDescription.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            listenLiveDescription.setTitle("Listen Live");
            // Being playable, choosing this item calls onPlayFromMediaId with
            // LISTEN_LIVE_MEDIA_ID.
            mediaItems.add(new MediaBrowserCompat.MediaItem(listenLiveDescription.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // The realm is closed here only; the other two branches hand the open realm to
            // PodcastService, which builds the items and sends the result.
            realm.close();

            // Indicate loading is complete and send the media items
            result.sendResult(mediaItems);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
        } else {
            // Any other parent id is passed as it stands, together with the open realm.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }
    }

    /**
     * Starts Listen Live or the podcast whose id matches mediaId; an id matching no podcast starts
     * nothing.
     */
    private void playAndroidAuto(String mediaId) {
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            // Handle Listen Live, Start the stream service and tell it to play
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.kmpt930.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            // findFirst returns the first podcast with this id, or null when none matches.
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (podcast != null) {
                // The intent below carries no id, so PodcastService learns which podcast to play
                // only from this selection on the application object.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    // Handle Podcast, Start the podcast service and tell it to play THIS podcast
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent playIntent = new Intent(this, PodcastService.class);
                    playIntent.setAction("com.quarotor.kmpt930.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, playIntent);
                }
            }
            // Managed Realm objects become invalid once their realm is closed, so the podcast is
            // read only before this point.
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // Any player type other than PODCASTS, including Listen Live, resumes through
        // StreamService.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            // Start the podcast service and tell it to resume/play
            Intent playIntent = new Intent(this, PodcastService.class);
            playIntent.setAction("com.quarotor.kmpt930.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        } else {
            // Start the stream service and tell it to resume/play
            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.kmpt930.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        }
    }

    private void stopAndroidAuto() {
        // Stop the currently active player
        if ((BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent stopIntent = new Intent(this, PodcastService.class);
            stopIntent.setAction("com.quarotor.kmpt930.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopIntent);
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent stopIntent = new Intent(this, StreamService.class);
            stopIntent.setAction("com.quarotor.kmpt930.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopIntent);
        }
    }

    /**
     * Position is always 0 at speed 1. Not playing is reported as STATE_STOPPED, never paused, and
     * the only action offered is STOP while playing or PLAY otherwise, so clients show one
     * matching control.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {

        PlaybackStateCompat playbackState;
        if (isPlaying) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1f)
                    .build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1f)
                    .build();
        }

        // Have the session publish the new playback state
        mSession.setPlaybackState(playbackState);
    }

    /**
     * Puts the calling player in the foreground at once, as the system requires of a service
     * started with startForegroundService. The icon's id is also the notification's, one a player.
     */
    protected void startForeground(int iconId, String title) {
        // Notification channels are required from Android O. Creating a channel whose id already
        // exists changes neither its importance nor its other settings.
        String channelId = "player";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // startForeground rejects an id of 0; using a drawable resource id, which is never 0,
        // keeps one distinct notification per player icon.
        startForeground(iconId, new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .build());
    }

    /** Plays the url in a new player, prepared without blocking the main thread; null if it can't. */
    protected MediaPlayer startPlayer(String url, BrandedApplication.PlayerType player) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // Only IOException is caught here. On that path the player is released so its native
            // resources are not held, and the caller receives null.
            mediaPlayer.setDataSource(url);
        } catch (IOException e) {
            Log.e("AndroidAutoService", "Cannot play " + url, e);
            mediaPlayer.release();
            return null;
        }
        // Playback starts, and its state is recorded and published, only once preparation
        // completes; until then the session keeps showing its previous state.
        mediaPlayer.setOnPreparedListener(mp -> {
            mp.start();
            setPlaying(player, true);
        });
        // prepareAsync returns at once, so the returned player may still be preparing when the
        // caller gets it.
        mediaPlayer.prepareAsync();
        return mediaPlayer;
    }

    /** Records whether the player plays and has the session publish it. */
    protected void setPlaying(BrandedApplication.PlayerType player, boolean playing) {
        // The flag is stored per player type, but toggleMediaPlaybackState ignores the type, so
        // the session shows whichever player called last.
        BrandedApplication.getContext().setPlaying(player, playing);
        toggleMediaPlaybackState(playing);
    }

}
