/*
 * Holds the settings of one recording; a null field means unset, and each getter substitutes a
 * fixed default. createRecording builds the overflow strategy object from the configured enum and
 * stores it on this config before constructing the Recording, which receives the whole config. The
 * last frame overlay is built lazily from a drawable id or an asset path and cached in
 * lastFrameOverlay.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.Locale;

/**
 * @hide
 */
class ImmutableRecordingConfig {
    private static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.LATEST;

    String recordingId;
    Integer maxFrames;
    Integer frameRate;
    Integer playbackFrameRate;
    Integer lastFrameDelay;
    String lastFrameOverlayAsset;
    FrameOverlay lastFrameOverlay;
    Integer lastFrameOverlayId;
    /**
     * The default applies only when the reference itself is null; otherwise get() is returned as
     * is.
     */
    Reference<OverflowStrategy> overflowStrategyRef;

    @Nullable
    Rect cropRect;

    /**
     * Default 0.7 when unset.
     */
    Double peakLocation;

    /**
     * Null until createRecording assigns it.
     */
    BaseOverflowStrategy overflowStrategy;

    @Nullable
    Rect getCropRect() {
        return cropRect;
    }

    /**
     * Creates the overflow strategy for this config and a new recording using it.
     *
     * @return Created recording
     */
    Recording createRecording(Context context) {
        // Assigned before the Recording is built, so the config already carries the strategy when
        // the Recording receives it.
        overflowStrategy = BaseOverflowStrategy.create(context, getOverflowStrategy());
        return new Recording(this);
    }

    @Nullable
    FrameOverlay resolveLastFrameOverlay() {
        // An overlay that is cached or set directly wins over the id and asset fields.
        if (lastFrameOverlay != null) {
            return lastFrameOverlay;
        }

        FrameOverlay overlay = null;
        // A drawable id takes precedence over an asset path when both are set; with neither set,
        // null is cached, so the lookup repeats on every later call.
        if (lastFrameOverlayId != null) {
            overlay = new DrawableFrameOverlay(lastFrameOverlayId);
        } else if (lastFrameOverlayAsset != null) {
            overlay = new AssetFrameOverlay(lastFrameOverlayAsset);
        }

        lastFrameOverlay = overlay;

        return lastFrameOverlay;

    }

    /**
     * Unset values fall back to fixed defaults here and below: 10 fps capture, 1000 ms last-frame
     * delay, no overlay drawable (0), 50 frames, 0.7 peak location, 12 fps playback.
     */
    @Keep
    public int getFrameRate() {
        return frameRate == null ? 10 : frameRate;
    }

    @Keep
    public int getLastFrameDelay() {
        return lastFrameDelay == null ? 1000 : lastFrameDelay;
    }

    @Keep
    public int getLastFrameOverlay() {
        return lastFrameOverlayId == null ? 0 : lastFrameOverlayId;
    }

    @Keep
    public String getLastFrameOverlayAsset() {
        return lastFrameOverlayAsset;
    }

    @Keep
    public int getMaxFrames() {
        return maxFrames == null ? 50 : maxFrames;
    }

    @Keep
    public OverflowStrategy getOverflowStrategy() {
        return overflowStrategyRef == null ? DEFAULT_OVERFLOW_STRATEGY : overflowStrategyRef.get();
    }

    @Keep
    public double getPeakLocation() {
        return peakLocation == null ? 0.7d : peakLocation;
    }

    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate == null ? 12 : playbackFrameRate;
    }

    @Keep
    @NonNull
    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    @NonNull
    @Override
    public String toString() {
        // Calls resolveLastFrameOverlay, so printing the config can create and cache an overlay as
        // a side effect.
        return String.format(Locale.ENGLISH, "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", %s)", getRecordingId(), getMaxFrames(), getLastFrameDelay(), getFrameRate(), getPlaybackFrameRate(), getOverflowStrategy(), resolveLastFrameOverlay() == null ? "lastFrameOverlay=null" : resolveLastFrameOverlay().toString());
    }
}
