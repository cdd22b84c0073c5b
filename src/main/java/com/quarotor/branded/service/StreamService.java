/*
 * Plays the live stream from the stream_url string resource. PLAY creates one player unless one
 * exists, and STOP releases it and reports LISTENLIVE stopped. It keeps no paused state, so a PLAY
 * after a STOP starts the stream anew from a fresh player.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

/** The live stream ("Listen Live"), played from the url that the string stream_url sets. */
public class StreamService extends AndroidAutoService {

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.drawable.android_auto_listen_live, "Listen Live");
        // With a null intent the action is null, and the literal-first equals calls then match
        // neither branch.
        String action = intent == null ? null : intent.getAction();
        if ("com.quarotor.kmpt930.ACTION_PLAYER_PLAY".equals(action) && mediaPlayer == null) {
            mediaPlayer = startPlayer(getString(R.string.stream_url), BrandedApplication.PlayerType.LISTENLIVE);
        } else if ("com.quarotor.kmpt930.ACTION_PLAYER_STOP".equals(action) && mediaPlayer != null) {
            // Releasing stops the playback too.
            mediaPlayer.release();
            // Clearing the field lets the next PLAY pass the null check and create a fresh player.
            mediaPlayer = null;
            setPlaying(BrandedApplication.PlayerType.LISTENLIVE, false);
        }
        return START_NOT_STICKY;
    }
}
