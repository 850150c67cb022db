package it.ud.microtek.app;

/**
 * Measures the time elapsed since start(), in milliseconds.
 */
public class ExecutionTimer {

    private long startTime;

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public long duration() {
        return System.currentTimeMillis() - startTime;
    }
}
