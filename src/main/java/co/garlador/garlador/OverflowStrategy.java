package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * What a recording does with frames beyond its maximum frame count; the name is what its state
 * file stores.
 */
@Keep
public enum OverflowStrategy {
    /** Keeps the newest maxFrames frames. */
    LATEST,
    /** Keeps every rate-th frame, doubling the rate as the frames pile up. */
    TIMELAPSE,
    /** Keeps the maxFrames frames around the best-scoring moment. */
    HIGHLIGHT
}
