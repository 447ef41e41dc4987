// Stands in for the MIDP Player of the runtime's media layer (a.a.c): plays one sound through a
// javax.sound.sampled Clip, or silently, keeping time only, where the machine has no audio line.
package a.a.c;

import javax.sound.sampled.Clip;

public class c {

    private final Clip clip;
    private final long length;
    // 200 realized, 300 prefetched or stopped, 400 started, 0 closed
    private volatile int state = 200;
    private int plays = 1;
    private long position;
    private long startedAt;
    private long endsAt;

    /**
     * clip is null for a silent player; length in milliseconds.
     */
    c(Clip clip, long length) {
        this.clip = clip;
        this.length = Math.max(1, length);
    }

    /** prefetch */
    public synchronized void db() {
        if (state == 200) {
            state = 300;
        }
    }

    /** setLoopCount: -1 for ever, n plays n times in total. */
    public synchronized void aQ(int n) {
        plays = n;
    }

    /** setMediaTime, in microseconds. */
    public synchronized void a(long time) {
        position = time / 1000;
    }

    /**
     * Plays from the current position; 400 lasts until the last loop ends, when the state drops
     * to 300 by itself and the position goes back to the start.
     */
    public synchronized void start() {
        if (getState() == 400 || state == 0) {
            return;
        }
        startedAt = System.currentTimeMillis() - position;
        endsAt = plays < 0 ? Long.MAX_VALUE : startedAt + length * plays;
        if (clip != null) {
            clip.stop();
            clip.setMicrosecondPosition(position * 1000);
            clip.loop(plays < 0 ? Clip.LOOP_CONTINUOUSLY : plays - 1);
        }
        state = 400;
    }

    /** Pauses, keeping the position; does nothing unless started. */
    public synchronized void stop() {
        if (getState() != 400) {
            return;
        }
        position = (System.currentTimeMillis() - startedAt) % length;
        if (clip != null) {
            clip.stop();
        }
        state = 300;
    }

    public synchronized void close() {
        if (clip != null) {
            clip.close();
        }
        state = 0;
    }

    public synchronized int getState() {
        if (state == 400 && System.currentTimeMillis() >= endsAt) {
            position = 0;
            state = 300;
        }
        return state;
    }
}
