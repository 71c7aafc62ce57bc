/*
 * Stand-in for the host app's video player: its position moves with SystemClock.uptimeMillis()
 * while it plays, its duration is given when it is made (0 for unknown), and it refuses every call
 * once released.
 */
package tv.danmaku.ijk.media.player;

import android.os.SystemClock;

public class IjkMediaPlayer {
    private final long duration;
    private long position;
    private long playingSince = -1;
    private boolean released;

    public IjkMediaPlayer(long duration) {
        this.duration = duration;
    }

    public void start() {
        if (!isPlaying()) playingSince = SystemClock.uptimeMillis();
    }

    public void pause() {
        position = getCurrentPosition();
        playingSince = -1;
    }

    public void release() {
        checkNotReleased();
        released = true;
    }

    public boolean isPlaying() {
        checkNotReleased();
        return playingSince >= 0;
    }

    public long getCurrentPosition() {
        long now = isPlaying() ? position + SystemClock.uptimeMillis() - playingSince : position;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    public long getDuration() {
        checkNotReleased();
        return duration;
    }

    public void seekTo(long target) {
        checkNotReleased();
        position = target;
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
    }

    private void checkNotReleased() {
        if (released) throw new IllegalStateException("player released");
    }
}
