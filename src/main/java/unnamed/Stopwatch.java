/*
 * Measures wall-clock milliseconds since the last start(), which always begins again from zero;
 * before any start, or after reset(), getElapsed returns 0.
 */
package unnamed;

import java.util.Date;

public class Stopwatch {

    private long startTime;
    private boolean running;
    private long baseElapsed, stoppedElapsed;

    public Stopwatch() {
        reset();
    }

    public void reset() {
        startTime = 0;
        baseElapsed = 0;
        stoppedElapsed = 0;
        running = false;
    }

    public void start() {
        startTime = new Date().getTime();
        baseElapsed = stoppedElapsed = 0;
        running = true;
    }

    public long getElapsed() {
        if (running) {
            return baseElapsed + (new Date().getTime() - startTime);
        } else {
            return stoppedElapsed;
        }
    }
}
