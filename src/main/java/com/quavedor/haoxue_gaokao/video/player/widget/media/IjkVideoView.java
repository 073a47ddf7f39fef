/*
 * Drives one IjkMediaPlayer at a time over a SurfaceView child and exposes it to a MediaController
 * through MediaPlayerControl. setVideoPath releases any old player, wires its callbacks to this
 * view's listener fields and prepares asynchronously. prepared and startWhenPrepared are the state
 * the control methods share, and until preparation ends those methods do nothing or return neutral
 * values. Listeners may be set before or after setVideoPath, because the callbacks read the fields
 * only when an event arrives.
 */
package com.quavedor.haoxue_gaokao.video.player.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A video view over the ijk player, driven like the platform's VideoView: setVideoPath prepares
 * the stream and start may come before it is prepared. A player error goes to the error listener,
 * or else to the info listener as MEDIA_ERROR_UNKNOWN. Playback does not go on in the background.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    /**
     * Fills the view, and the player draws into its holder.
     */
    private final SurfaceView surfaceView;
    private IMediaPlayer mediaPlayer;
    private MediaController mediaController;
    /**
     * prepared is true from onPrepared until release. startWhenPrepared records a start that came
     * too early, or that is still pending.
     */
    private boolean prepared, startWhenPrepared;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnErrorListener onErrorListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
        // controller must not be null, since it is anchored here at once.
        controller.setAnchorView(this);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoPath(String path) {
        // release(false) keeps startWhenPrepared, so a start asked for earlier carries over to the
        // new stream.
        release(false);
        final IjkMediaPlayer player = new IjkMediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Set before the outside listener runs, so that listener can call getDuration or
                // start and get real answers. A pending start runs after it.
                prepared = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (startWhenPrepared) {
                    // start now finds prepared true, starts the player and clears the pending
                    // flag.
                    start();
                }
            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (mediaController != null) {
                    mediaController.hide();
                }
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // An info event with no listener, or one the listener declines, returns false.
                return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                if (onErrorListener != null) {
                    return onErrorListener.onError(mp, what, extra);
                }
                // Without an error listener, the error goes to the info listener with what
                // replaced by MEDIA_ERROR_UNKNOWN and extra kept. With neither listener, false is
                // returned.
                return onInfoListener != null && onInfoListener.onInfo(mp, IMediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
            }
        });
        SurfaceHolder holder = surfaceView.getHolder();
        player.setDisplay(holder);
        player.setDataSource(path);
        player.prepareAsync();
    }

    @Override
    public void start() {
        // Called before preparation, start only sets the flag. For example, setVideoPath then
        // start sets startWhenPrepared, and onPrepared later calls start again, which plays.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            startWhenPrepared = false;
        } else {
            startWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        // Clearing the pending start means a pause before preparation keeps the video from playing
        // once it is ready.
        startWhenPrepared = false;
        if (mediaPlayer != null && prepared) {
            mediaPlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        // -1 until prepared. The player's long milliseconds are cast to int.
        return mediaPlayer != null && prepared ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer != null && prepared ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Only two values are reported: 0 before preparation and 100 after, not real buffering
        // progress.
        return prepared ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * stop leaves the player and the prepared flag in place. Only release or a new setVideoPath
     * frees it.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * Frees the player; clearTargetState also forgets a start asked for before preparing.
     */
    public void release(boolean clearTargetState) {
        // A second call finds no player and only clears the flag when asked.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
        if (clearTargetState) {
            startWhenPrepared = false;
        }
    }

    /**
     * Background play is never enabled, so enterBackground just pauses and stopBackgroundPlay has
     * nothing to stop.
     */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void enterBackground() {
        pause();
    }

    public void stopBackgroundPlay() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles, so each tap toggles the controller once. Touches before
        // preparation are still consumed by the return below.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mediaController != null && prepared) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        return true;
    }
}
