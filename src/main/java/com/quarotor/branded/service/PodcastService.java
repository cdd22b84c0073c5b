/*
 * Plays the podcast that the application marks as selected and builds the car's browse lists from
 * the stored playlists and podcasts. Each onStartCommand reads its action: PLAY_REMOTE always
 * reloads the selected podcast from its start; PLAY loads it when no player exists, or else
 * resumes a paused one; STOP pauses; BACKWARD and FORWARD seek by 30 seconds. One MediaPlayer and
 * the paused flag carry state from one command to the next, and every start or stop is reported to
 * the application through setPlaying. The static builders close the realm they are given before
 * they send the result.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/** Plays the selected podcast, and lists the playlists and their podcasts for the car. */
public class PodcastService extends AndroidAutoService {

    /**
     * The size of one seek step: 30000 ms, or 30 seconds.
     */
    private static final int JUMP_MILLIS = 30000;

    private MediaPlayer mediaPlayer;
    /**
     * Set only when STOP pauses a playing player, and cleared by play or resume. It tells a paused
     * player apart from one that is not playing, because isPlaying is false in both cases.
     */
    private boolean paused;

    /** Sends every playlist, in the given order, as a browsable item, and closes the realm. */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm,
            RealmResults<PodcastPlaylist> playlists, List<MediaItem> mediaItems, Context context) {
        // Items are appended, so anything already in mediaItems stays first, and the playlists
        // keep the order the caller gave them in.
        for (PodcastPlaylist playlist : playlists) {
            // The media id is the playlist id, and a browser asks for that id to list the
            // playlist's podcasts.
            mediaItems.add(item(playlist.getPlaylistId(), playlist.getTitle(), MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /** Sends the podcasts of the playlist playlistId as playable items, and closes the realm. */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm,
            String playlistId, List<MediaItem> mediaItems, Context context) {
        // An unknown playlist id matches nothing, and an empty list is still sent, so the browser
        // always gets an answer.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll()) {
            // The media id is the podcast id, which is the id a play-from-media-id request names.
            mediaItems.add(item(podcast.getPodcastId(), podcast.getTitle(), MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    private static MediaItem item(String mediaId, String title, int flags) {
        return new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read again on every command, so a newly selected podcast applies to the next
        // PLAY_REMOTE. The title given to startForeground is null when nothing is selected.
        Podcast selected = BrandedApplication.getContext().getSelectedPodcast();
        startForeground(R.drawable.android_auto_podcasts, selected == null ? null : selected.getTitle());
        // A null intent or action becomes an empty string, which matches no case; switching on a
        // null String would throw a NullPointerException.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case "com.quarotor.kmpt930.ACTION_PLAYER_PLAY_REMOTE":
                play(selected);
                break;
            case "com.quarotor.kmpt930.ACTION_PLAYER_PLAY":
                // A PLAY while a player is running and not paused does nothing, so repeated PLAYs
                // never restart the episode.
                if (mediaPlayer == null) {
                    play(selected);
                } else if (paused) {
                    mediaPlayer.start();
                    paused = false;
                    setPlaying(BrandedApplication.PlayerType.PODCASTS, true);
                }
                break;
            case "com.quarotor.kmpt930.ACTION_PLAYER_STOP":
                // Only a playing player is paused and marked paused, but the stop is reported to
                // the application in every case.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    paused = true;
                }
                setPlaying(BrandedApplication.PlayerType.PODCASTS, false);
                break;
            case "com.quarotor.kmpt930.ACTION_PLAYER_BACKWARD":
                jump(-JUMP_MILLIS);
                break;
            case "com.quarotor.kmpt930.ACTION_PLAYER_FORWARD":
                jump(JUMP_MILLIS);
                break;
        }
        // START_NOT_STICKY stops Android from recreating the service with a null intent after it
        // has been killed.
        return START_NOT_STICKY;
    }

    /** Plays the podcast from its start, in place of the one loaded. */
    private void play(Podcast podcast) {
        // With nothing selected, any loaded player is left as it is.
        if (podcast == null) {
            return;
        }
        if (mediaPlayer != null) {
            // Releases the old player before the new one replaces it, so only one player is ever
            // held.
            mediaPlayer.release();
        }
        paused = false;
        mediaPlayer = startPlayer(podcast.getPodcastURL(), BrandedApplication.PlayerType.PODCASTS);
    }

    /** Moves the loaded podcast's position, never before its start. */
    private void jump(int millis) {
        // Seeks only a paused or playing player. For example, at 10000 ms a backward step gives
        // max(0, -20000) = 0; two forward steps from 0 reach 60000, and one backward step then
        // gives 30000.
        if (mediaPlayer != null && (paused || mediaPlayer.isPlaying())) {
            mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() + millis));
        }
    }
}
