/*
 * Estimates frames per second from tick timestamps. It keeps a running average of frame intervals
 * weighted over at most maxSamples - 1 earlier samples.
 */
package co.garlador.garlador;

import android.os.SystemClock;

class FpsCounter {
    private final int maxSamples;

    FpsCounter(int maxSamples) {
        // Stored one lower, so the newest interval plus the capped sampleCount spans maxSamples.
        this.maxSamples = maxSamples - 1;
    }

    int tick() {
        return tickAt(SystemClock.elapsedRealtime());
    }

    /**
     * The first call only records the timestamp; intervals of 0 ms (no rate) or of 1000 ms or more
     * leave fps unchanged.
     */
    int tickAt(long timestamp) {
        if (lastTimestamp > 0) {
            final long diff = timestamp - lastTimestamp;
            if (diff > 0 && diff <= 999) {
                if (fps == 0) {
                    fps = 1000f / diff;
                }
                if (sampleCount < maxSamples) {
                    sampleCount++;
                }
                final float diffPerSample = 1000f / fps;
                // The (long) cast truncates the weighted sum before division. At 20 fps (50 ms)
                // with sampleCount 2 and a new diff of 100 ms: (50*2 + 100) / 3 ≈ 66.7 ms, so fps
                // becomes 15.
                final float newDiffAverage = (float) (long) (diffPerSample * sampleCount + diff) / (sampleCount + 1);
                fps = 1000f / newDiffAverage;
            }
        }
        lastTimestamp = timestamp;
        return Math.round(fps);
    }

    private long lastTimestamp;
    float fps;
    int sampleCount;
}
