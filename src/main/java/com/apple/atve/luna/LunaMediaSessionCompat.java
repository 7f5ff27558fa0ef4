/*
 * Puts a MediaSession in front of the engine's player, so the system's transport controls drive
 * the engine and the engine's state and metadata reach the system. Play and pause are injected as
 * media key presses through BaseActivity, while seek and skip call Native directly. The
 * constructor registers the instance with Native, which then pushes metadata as JSON through
 * updateMediaMetaData. The owner reports playback state through updatePlayBackState and turns the
 * session on and off with setActive.
 */
package com.apple.atve.luna;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import com.apple.atve.lifecycle.BaseActivity;
import com.apple.atve.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's media session: it shows the engine's playback state and metadata to the system, and
 * hands the system's transport controls to the engine.
 */
public class LunaMediaSessionCompat implements LunaMediaMetaDataInterface {
    private static final String TAG = "LunaMediaSession";
    /**
     * The same set of actions is advertised in every state, paused and stopped included, so a
     * controller may offer seek and skip at any time.
     */
    private static final long ACTIONS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO
            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;

    private final MediaSession mMediaSession;

    public LunaMediaSessionCompat(Context context) {
        mMediaSession = new MediaSession(context, TAG);
        // Play and pause become key presses, so the engine handles them as it handles the remote's
        // media keys; the other controls skip that path.
        mMediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                BaseActivity.injectKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY);
            }

            @Override
            public void onPause() {
                BaseActivity.injectKeyPress(KeyEvent.KEYCODE_MEDIA_PAUSE);
            }

            @Override
            public void onSeekTo(long position) {
                Native.vcSeek((int) position);
            }

            @Override
            public void onSkipToNext() {
                // The flag gives the direction: true for next, false for previous.
                Native.vcTrackSkip(true);
            }

            @Override
            public void onSkipToPrevious() {
                Native.vcTrackSkip(false);
            }
        });
        // Runs after mMediaSession is assigned, so a metadata push that arrives at once already
        // finds a session to update.
        Native.registerMediaMetaData(this);
    }

    /**
     * @param state    a PlaybackState STATE_ value
     * @param position the engine's player position
     */
    public void updatePlayBackState(int state, long position) {
        // Only STATE_PLAYING moves the clock. A paused or buffering state reports speed 0, so its
        // position, for example 5000, stays at 5000 rather than being advanced from the update
        // time.
        float speed = (state == PlaybackState.STATE_PLAYING) ? 1.0f : 0.0f;
        // Each call replaces the whole state, and the builder stamps it with the current time.
        mMediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(state, position, speed)
                .build());
    }

    public void setActive(boolean active) {
        mMediaSession.setActive(active);
    }

    /**
     * Reads "title", "subtitle", "artworkUrl" and "duration" (milliseconds); absent keys are left
     * out.
     */
    @Override
    public void updateMediaMetaData(String jsonData) {
        try {
            JSONObject json = new JSONObject(jsonData);
            // A new builder on each call means a key missing from this update is cleared, not
            // kept: an update that holds only a title drops earlier artwork and duration.
            MediaMetadata.Builder builder = new MediaMetadata.Builder();
            if (json.has("title")) {
                builder.putString(MediaMetadata.METADATA_KEY_TITLE, json.getString("title"));
            }
            if (json.has("subtitle")) {
                builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, json.getString("subtitle"));
            }
            if (json.has("artworkUrl")) {
                builder.putString(MediaMetadata.METADATA_KEY_ART_URI, json.getString("artworkUrl"));
            }
            if (json.has("duration")) {
                builder.putLong(MediaMetadata.METADATA_KEY_DURATION, json.getLong("duration"));
            }
            mMediaSession.setMetadata(builder.build());
        } catch (JSONException e) {
            // One bad value, such as a non-numeric duration, throws here and drops the whole
            // update, title included; the session keeps its previous metadata.
            Log.e(TAG, "Unreadable media metadata: " + e);
        }
    }
}
