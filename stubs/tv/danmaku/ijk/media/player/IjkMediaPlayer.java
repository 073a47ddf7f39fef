/* Stand-in for ijkplayer, the native video player, which no registry serves: written from this
 * app's calls only. It renders nothing: it reads the HLS playlist it is given (an unreadable one
 * is an error), reports prepared, keeps a position against the clock up to the playlist's total
 * duration, pauses, seeks and reports completion. Listeners are called on the main thread. */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Fakes playback with state and timers: prepareAsync sums the playlist's #EXTINF lines on a worker
 * thread, start records the uptime clock and schedules the completion task for the time left, and
 * pause folds elapsed time into position and cancels that task.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private long duration, position, startedAt;
    private boolean prepared, playing, rendered;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    /**
     * Loads nothing and ignores the loader, unlike ijkplayer, which loads its native libraries
     * here.
     */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    /**
     * The holder is ignored, where ijkplayer would draw video frames to it.
     */
    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        final String source = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long total = readPlaylistDuration(source);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!source.equals(path)) {
                            return;
                        }
                        if (total < 0) {
                            if (onErrorListener != null) {
                                onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                            }
                            return;
                        }
                        duration = total;
                        prepared = true;
                        if (onPreparedListener != null) {
                            onPreparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The sum of the playlist's #EXTINF durations in milliseconds, or -1 when it can't be read or
     * lists no segment.
     */
    private static long readPlaylistDuration(String source) {
        try {
            // Only local paths and what java.net.URL can open are read, and only as text HLS
            // playlists, where ijkplayer accepts other media as well.
            InputStream in = source.startsWith("/") || source.startsWith("file:")
                    ? new FileInputStream(new File(source.replaceFirst("^file://", "")))
                    : new URL(source).openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("#EXTM3U")) {
                reader.close();
                return -1;
            }
            double seconds = 0;
            int segments = 0;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                    segments++;
                }
            }
            reader.close();
            return segments > 0 ? (long) (seconds * 1000) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (position >= duration) {
            position = 0;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completion, duration - position);
        if (!rendered) {
            rendered = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onInfoListener != null) {
                        onInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completion);
        }
    }

    @Override
    public void stop() {
        pause();
        prepared = rendered = false;
    }

    @Override
    public void seekTo(long msec) {
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(msec, duration));
        if (wasPlaying) {
            start();
        }
    }

    @Override
    public long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void reset() {
        stop();
        path = null;
        position = duration = 0;
    }

    @Override
    public void release() {
        reset();
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
        onInfoListener = null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
