package com.apple.atve.sony.appletv;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's media session service keeps nothing; this shadow keeps what the app gives its
 * session, as the system's session service would show it.
 */
@Implements(MediaSession.class)
public class RecordingMediaSession {
    static MediaSession.Callback callback;
    static PlaybackState playbackState;
    static MediaMetadata metadata;

    @Implementation
    protected void setCallback(MediaSession.Callback sessionCallback) {
        callback = sessionCallback;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    @Implementation
    protected void setMetadata(MediaMetadata data) {
        metadata = data;
    }
}
