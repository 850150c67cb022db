/*
 * Stand-in for the HERE SDK's Duration (map renderer and routing server, not served here).
 */
package com.here.time;

public class Duration {
    private final long millis;

    private Duration(long millis) {
        this.millis = millis;
    }

    public static Duration ofMillis(long millis) {
        return new Duration(millis);
    }

    public static Duration ofSeconds(long seconds) {
        return new Duration(seconds * 1000);
    }

    public long getSeconds() {
        return millis / 1000;
    }
}
