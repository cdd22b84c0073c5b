/*
 * Holds what the car media session and the two player services share: the session object, which
 * player is current, whether the stream and the podcast are each playing, and the URL of the
 * selected podcast. onCreate must run before getContext or getSelectedPodcast is used, because it
 * stores the instance and initialises Realm.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/** The state that the players and the car service share. */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Set in onCreate and null until then, so static callers can reach the shared state without
     * being handed a Context.
     */
    private static BrandedApplication context;

    private MediaSessionCompat mSession;
    private PlayerType currentPlayer;
    private boolean streamPlaying;
    private boolean podcastPlaying;
    private String selectedPodcastURL;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public boolean isPlaying() {
        return streamPlaying || podcastPlaying;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    /** Called by a player when it starts or stops playing; the one that starts becomes current. */
    public void setPlaying(PlayerType player, boolean playing) {
        // Only a start changes the current player, so a stopped player stays current: after
        // PODCASTS starts and then stops, getCurrentPlayer is still PODCASTS while isPlaying is
        // false.
        if (playing) {
            currentPlayer = player;
        }
        if (player == PlayerType.PODCASTS) {
            podcastPlaying = playing;
        } else {
            streamPlaying = playing;
        }
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    public Podcast getSelectedPodcast() {
        if (selectedPodcastURL == null) {
            return null;
        }
        // Gives null when no URL has been set or when no stored podcast has that URL.
        return Realm.getDefaultInstance().where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }
}
