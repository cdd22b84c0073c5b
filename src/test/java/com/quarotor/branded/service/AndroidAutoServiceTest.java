/*
 * Robolectric tests drive the car media browser and session callback of AndroidAutoService, and
 * the two player services it starts, by reading the state they leave in BrandedApplication.
 * Robolectric creates the application anew for each test, and its onCreate empties the Realm
 * store, so each test begins with just the two podcasts stored in @Before. The helpers chain
 * together: session() reaches the session callback; started() pops the next started-service
 * intent; children() connects a browser and records what a subscription loads; play() requests a
 * media id and then starts the service that the request named; command() lets time pass and then
 * sends that service another action.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static android.view.KeyEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.UiModeManager;
import android.content.*;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.BrandedApplication.PlayerType;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmObject;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    /**
     * The podcast test checks that p1's player plays from this URL.
     */
    private static final String PODCAST_URL = "http://localhost/1.mp3";
    /**
     * The stream test checks that the stream player's data source equals this value, so it must
     * match R.string.stream_url in the test resources.
     */
    private static final String STREAM_URL = "http://localhost:8000/live";

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    private final AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
    /**
     * Filled in creation order by the create listener. play() returns the first entry, so a test
     * may read only one player after play.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The controller of the service that play() started; command() sends its actions there, so
     * play must come first.
     */
    private ServiceController<?> player;

    @Before
    public void storePodcastsAndDescribeMedia() {
        // Stores no playlists: the root lists Podcasts only after a test stores one. Only p1 is in
        // pl1.
        store(new Podcast("p1", PODCAST_URL, "Monday", "pl1"), new Podcast("p2", "http://localhost/2.mp3", "Other", "pl2"));
        for (String url : new String[] {PODCAST_URL, STREAM_URL}) {
            // Registers the two URLs as hour-long sources with no preparation delay, so the shadow
            // player can prepare them at once and seeks of a few minutes stay in range.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(3600000, 0));
        }
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
    }

    private static void store(RealmObject... objects) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (RealmObject object : objects) {
            realm.copyToRealm(object);
        }
        realm.commitTransaction();
    }

    /**
     * Runs the tasks queued on the main looper, where the browser connection, subscription answers
     * and player preparation complete.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The callback on the shared session, which the system calls. */
    private MediaSessionCompat.Callback session() throws Exception {
        // The session's callback has no public getter, so the test reads the private mImpl field
        // and calls getCallback on it by reflection.
        Object impl = ReflectionHelpers.getField(app.getmSession(), "mImpl");
        Method getCallback = impl.getClass().getMethod("getCallback");
        // Allows the call although the implementing class lies outside this package.
        getCallback.setAccessible(true);
        return (MediaSessionCompat.Callback) getCallback.invoke(impl);
    }

    /** The last service started, as "StreamService PLAY", or null. */
    private String started() {
        // getNextStartedService removes the intent it returns, so each started service is seen
        // once. For example, getShortClassName gives ".service.StreamService"; substring(9) drops
        // ".service." and leaves "StreamService", and removing the action prefix leaves "PLAY".
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getShortClassName().substring(9)
                + " " + intent.getAction().replace("com.quarotor.kmpt930.ACTION_PLAYER_", "");
    }

    /** The children that a connected browser gets, as "title mediaId flags iconColour". */
    private List<String> children(String parentId) {
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // Routes bindService for the component to the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // The browser service checks that the caller's package belongs to the calling uid, so this
        // uid is given the app's package.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The connection must finish before getRoot and subscribe can be used.
        idle();
        List<String> items = new ArrayList<>();
        // A null parentId means the root id that the connection reported.
        browser.subscribe(parentId == null ? browser.getRoot() : parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                // The marker tells an empty answer, ["loaded"], apart from no answer at all, which
                // leaves the list empty.
                items.add("loaded");
                for (MediaItem item : children) {
                    Bitmap icon = item.getDescription().getIconBitmap();
                    // For example, "Listen Live listenLiveMediaId 2 ffd32f2f": flags 2 is
                    // FLAG_PLAYABLE, 1 is FLAG_BROWSABLE, and the last part is the icon's top-left
                    // pixel in hex, left off when there is no icon.
                    items.add(item.getDescription().getTitle() + " " + item.getMediaId() + " " + item.getFlags()
                            + (icon == null ? "" : " " + Integer.toHexString(icon.getPixel(0, 0))));
                }
            }
        });
        idle();
        return items;
    }

    private MediaPlayer play(String mediaId) throws Exception {
        session().onPlayFromMediaId(mediaId, null);
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric records a started service without running it, so the helper builds the class
        // that the intent names and starts it with that intent.
        player = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                .create().startCommand(0, 1);
        idle();
        return players.get(0);
    }

    /** Sends the player a command after some seconds; returns the state that it leaves. */
    private String command(int seconds, String action) {
        // Moves the main looper clock forward, and a playing shadow player advances with it: 100
        // seconds of play leave the position at 100000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Replaces the controller's intent, so each command reaches onStartCommand with only this
        // action.
        player.withIntent(new Intent("com.quarotor.kmpt930.ACTION_PLAYER_" + action)).startCommand(0, 2);
        idle();
        // For example, "1 false false PODCASTS" reads: playback state STATE_STOPPED, nothing
        // playing, the podcast not playing, and podcasts still the current player.
        return app.getmSession().getController().getPlaybackState().getState() + " " + app.isPlaying()
                + " " + app.isPodcastPlaying() + " " + app.getCurrentPlayer();
    }

    private String button(int action, int keyCode) throws Exception {
        // Builds a media button intent as the system would, with a key event of the given action
        // and key code.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        return session().onMediaButtonEvent(intent) + " " + started();
    }

    @Test
    public void rootOffersPodcastsOnlyWithPlaylistsThenListenLive() {
        // With no playlists stored, the root offers only Listen Live, which is playable.
        assertEquals(List.of("loaded", "Listen Live listenLiveMediaId 2 ffd32f2f"), children(null));
        store(new PodcastPlaylist("pl1", "News"));
        assertEquals(List.of("loaded", "Podcasts podcastsMediaId 1 ff6a1b9a", "Listen Live listenLiveMediaId 2 ffd32f2f"),
                children(null));
    }

    @Test
    public void podcastsListsPlaylistsByTitleAndEachItsPodcasts() {
        // Stored in the order Sports then News but expected in the order News then Sports, so the
        // playlists are listed by title.
        store(new PodcastPlaylist("pl2", "Sports"), new PodcastPlaylist("pl1", "News"));
        assertEquals(List.of("loaded", "News pl1 1", "Sports pl2 1"), children("podcastsMediaId"));
        assertEquals(List.of("loaded", "Monday p1 2"), children("pl1"));
        // An id that matches no playlist still gives an answer, an empty one.
        assertEquals(List.of("loaded"), children("nothing"));
    }

    @Test
    public void podcastPlaysFromItsStartAndResumesAfterStop() throws Exception {
        MediaPlayer mediaPlayer = play("p1");
        assertEquals(DataSource.toDataSource(PODCAST_URL), shadowOf(mediaPlayer).getDataSource());
        assertEquals(0, mediaPlayer.getCurrentPosition());
        // A hundred seconds of play, then STOP, which pauses: state 1, nothing playing, podcasts
        // still current.
        assertEquals("1 false false PODCASTS", command(100, "STOP"));
        assertEquals("3 true true PODCASTS", command(50, "PLAY"));
        // The 50 seconds spent paused did not move the position, so playback resumes at 100000 ms
        // rather than 150000.
        assertEquals(100000, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void podcastJumpsThirtySecondsButNotBeforeItsStart() throws Exception {
        MediaPlayer mediaPlayer = play("p1");
        // 10000 ms minus 30000 is clamped to 0; then two forward steps reach 60000 and one
        // backward step gives 30000.
        command(10, "BACKWARD");
        assertEquals(0, mediaPlayer.getCurrentPosition());
        command(0, "FORWARD");
        command(0, "FORWARD");
        command(0, "BACKWARD");
        assertEquals(30000, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void listenLivePlaysTheConfiguredStreamUntilStopped() throws Exception {
        MediaPlayer mediaPlayer = play("listenLiveMediaId");
        assertEquals(DataSource.toDataSource(STREAM_URL), shadowOf(mediaPlayer).getDataSource());
        // A PLAY while the stream plays does not create a second player.
        assertEquals("3 true false LISTENLIVE", command(0, "PLAY"));
        assertEquals("1 false false LISTENLIVE", command(0, "STOP"));
        // STOP released the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void playFromMediaIdStartsTheChosenPlayer() throws Exception {
        session().onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals("StreamService PLAY", started());
        session().onPlayFromMediaId("p1", null);
        // A podcast id starts the podcast service with PLAY_REMOTE and marks that podcast as
        // selected.
        assertEquals("PodcastService PLAY_REMOTE", started());
        assertEquals("Monday", app.getSelectedPodcast().getTitle());
        session().onPlayFromMediaId("unknown", null);
        // An unknown media id starts no service.
        assertNull(started());
    }

    @Test
    public void playResumesTheCurrentPlayerAndStopStopsItOnlyWhilePlaying() throws Exception {
        MediaSessionCompat.Callback session = session();
        // Nothing is current yet, and a plain play goes to the stream.
        session.onPlay();
        assertEquals("StreamService PLAY", started());
        // While nothing plays, pause starts nothing.
        session.onPause();
        assertNull(started());
        app.setPlaying(PlayerType.PODCASTS, true);
        // Play from search resumes whichever player is current, here the podcasts.
        session.onPlayFromSearch("anything", null);
        assertEquals("PodcastService PLAY", started());
        session.onStop();
        assertEquals("PodcastService STOP", started());
        app.setPlaying(PlayerType.PODCASTS, false);
        app.setPlaying(PlayerType.LISTENLIVE, true);
        // Pause reaches the player that is current and playing, here the stream.
        session.onPause();
        assertEquals("StreamService STOP", started());
    }

    @Test
    public void jumpActionsReachThePodcastPlayer() throws Exception {
        // Both jump actions go to the podcast service whatever player is current; any other custom
        // action starts nothing.
        session().onCustomAction("jumpBack30", null);
        assertEquals("PodcastService BACKWARD", started());
        session().onCustomAction("jumpForward30", null);
        assertEquals("PodcastService FORWARD", started());
        session().onCustomAction("other", null);
        assertNull(started());
    }

    @Test
    public void mediaButtonsActOnKeyDownOnly() throws Exception {
        // The play/pause toggle follows isPlaying: PLAY while nothing plays, STOP once the stream
        // plays.
        assertEquals("true StreamService PLAY", button(ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE));
        app.setPlaying(PlayerType.LISTENLIVE, true);
        assertEquals("true StreamService STOP", button(ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("true StreamService PLAY", button(ACTION_DOWN, KEYCODE_MEDIA_PLAY));
        assertEquals("true StreamService STOP", button(ACTION_DOWN, KEYCODE_MEDIA_PAUSE));
        assertEquals("true StreamService STOP", button(ACTION_DOWN, KEYCODE_MEDIA_STOP));
        // Key-up events and keys without a handler are reported as not handled and start nothing.
        assertEquals("false null", button(ACTION_UP, KEYCODE_MEDIA_PLAY));
        assertEquals("false null", button(ACTION_DOWN, KEYCODE_MEDIA_NEXT));
    }

    @Test
    public void receiverStopsTheOrderedMediaButtonBroadcast() {
        List<Intent> later = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // At priority -1 this receiver runs after the app's own receiver for the ordered
        // broadcast, so its count shows whether that receiver aborted the broadcast.
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                later.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        app.sendOrderedBroadcast(intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, KEYCODE_MEDIA_PLAY)), null);
        idle();
        // A media button broadcast carrying a key event never reached this receiver.
        assertEquals(0, later.size());
        // Without a key event the receiver lets the broadcast go on.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
        idle();
        assertEquals(1, later.size());
    }

    @Test
    public void sessionCommandsAreTrackedInCarModeOnlyAndTheToggleAlways() throws Exception {
        // Outside car mode the session's play is not tracked, but the toggle button below is, with
        // the source "lock screen".
        session().onPlay();
        button(ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE);
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        // In car mode the stop is tracked as a pause from "android auto"; the stubbed Firebase
        // writes each event to the log under the tag FA, where ShadowLog reads it back.
        session().onStop();
        assertEquals(List.of("Bundle[{action=play, source=lock screen}]", "Bundle[{action=pause, source=android auto}]"),
                ShadowLog.getLogsForTag("FA").stream().map(log -> log.msg.replace("Logging event: streaming_player, params: ", "")).collect(Collectors.toList()));
    }
}
