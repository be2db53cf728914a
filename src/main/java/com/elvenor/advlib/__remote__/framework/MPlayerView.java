/*
 * Wraps VideoView so that one listener hears when playback starts, stalls and finishes. start and
 * pause report directly, buffering start and end come through MediaPlayer info events, and
 * completion gives onDurationElapsed. getFloatChamber gives playback progress as a share of the
 * duration.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * The deck's player: a VideoView that tells its listener when playback starts, stalls and ends.
 */
public class MPlayerView extends VideoView {
    public interface MPlayerViewEventListener {
        void onVideoBeginPlaying(MPlayerView playerView);

        void onVideoStalled(MPlayerView playerView);

        void onDurationElapsed(MPlayerView playerView);
    }

    /**
     * Every callback checks for null, so the view plays normally before a listener is set.
     */
    private MPlayerViewEventListener mListener;

    public MPlayerView(Context context) {
        super(context);
        setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mListener != null) {
                    // Buffering start counts as a stall, and buffering end counts as playback
                    // beginning again, so the listener may hear onVideoBeginPlaying more than
                    // once.
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        mListener.onVideoStalled(MPlayerView.this);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        mListener.onVideoBeginPlaying(MPlayerView.this);
                    }
                }
                // Returning false marks the info as not handled here.
                return false;
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onDurationElapsed(MPlayerView.this);
                }
            }
        });
    }

    public void setMPlayerViewEventListener(MPlayerViewEventListener listener) {
        mListener = listener;
    }

    /**
     * VideoView calls start() again once the video is prepared, so playback has begun when
     * isPlaying() answers true here.
     */
    @Override
    public void start() {
        super.start();
        if (mListener != null && isPlaying()) {
            mListener.onVideoBeginPlaying(this);
        }
    }

    @Override
    public void pause() {
        super.pause();
        // A pause is reported with the same callback as a stall, so the listener cannot tell the
        // two apart.
        if (mListener != null) {
            mListener.onVideoStalled(this);
        }
    }

    /**
     * @return the share played, 0 to 1
     */
    public float getFloatChamber() {
        int duration = getDuration();
        // A duration of zero or less, as when the length is not yet known, gives 0 and avoids
        // dividing by it.
        if (duration <= 0) {
            return 0f;
        }
        // At 15000 ms into a 60000 ms video this gives 0.25; the clamp keeps the value from 0 to 1
        // even if the position passes the duration.
        return Math.max(0f, Math.min(1f, (float) getCurrentPosition() / duration));
    }
}
