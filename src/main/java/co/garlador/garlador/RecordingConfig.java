package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.Keep;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * Builder for recording options. Setters clamp invalid values to the nearest valid one and log a
 * warning instead of throwing.
 */
public final class RecordingConfig extends ImmutableRecordingConfig {
    /**
     * Null until playbackFrameRate() is called. After that, frameRate() no longer changes the
     * playback rate.
     */
    private volatile Boolean playbackFrameRateSet;

    private void derivePlaybackFrameRate() {
        if (this.playbackFrameRateSet != null) {
            return;
        }
        // Playback is 20% faster than capture, rounded, for example 10 -> 12 and 25 -> 30.
        this.playbackFrameRate = Math.round(this.frameRate * 1.2f);
    }

    /**
     * Returns a new config in which every non-null field of other wins over this one. A null other
     * copies this config. Neither input is modified.
     */
    ImmutableRecordingConfig mergeWith(RecordingConfig other) {
        ImmutableRecordingConfig o = new ImmutableRecordingConfig();

        // Strategy and maxFrames are settled before the branch below, so the compatibility check
        // covers both the null and non-null other paths.
        Reference<OverflowStrategy> osRef = other == null || other.overflowStrategyRef == null ? this.overflowStrategyRef : other.overflowStrategyRef;
        Integer newMaxFrames = other == null || other.maxFrames == null ? this.maxFrames: other.maxFrames;

        // ensure we don't combine illegal combinations
        if (newMaxFrames != null && newMaxFrames == 1 && osRef != null && osRef.get().equals(OverflowStrategy.TIMELAPSE)) {
            Debugger.warnFormatted("maxFrames=1 and strategy=timelapse are incompatible, using latest instead");

            // Replaces only the merged result. The strategy stored in either source config stays
            // as it was.
            osRef = new SoftReference<>(OverflowStrategy.LATEST);
        }

        // If other is null, just copy everything from this config
        if (other == null) {
            o.cropRect = cropRect;
            o.frameRate = frameRate;
            o.playbackFrameRate = playbackFrameRate;
            o.lastFrameDelay = lastFrameDelay;
            o.lastFrameOverlayId = lastFrameOverlayId;
            o.lastFrameOverlayAsset = lastFrameOverlayAsset;
            o.maxFrames = newMaxFrames;
            o.overflowStrategyRef = osRef;
            o.peakLocation = peakLocation;
            o.recordingId = recordingId;

            return o;
        }

        //here, values set in other override this config
        o.cropRect = other.cropRect == null? cropRect : other.cropRect;
        o.frameRate = other.frameRate == null ? frameRate: other.frameRate;
        o.playbackFrameRate = other.playbackFrameRate == null ? playbackFrameRate : other.playbackFrameRate;
        o.lastFrameDelay = other.lastFrameDelay == null ? lastFrameDelay : other.lastFrameDelay;
        o.lastFrameOverlayId = other.lastFrameOverlayId == null ? lastFrameOverlayId : other.lastFrameOverlayId;
        o.lastFrameOverlayAsset = other.lastFrameOverlayAsset == null ? lastFrameOverlayAsset : other.lastFrameOverlayAsset;
        o.maxFrames = newMaxFrames;
        o.overflowStrategyRef = osRef;
        o.peakLocation = other.peakLocation == null ? peakLocation : other.peakLocation;
        o.recordingId = other.recordingId == null ? recordingId : other.recordingId;

        return o;
    }

    RecordingConfig setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    RecordingConfig setOverflowStrategy(BaseOverflowStrategy overflowStrategy) {
        this.overflowStrategy = overflowStrategy;
        return this;
    }

    RecordingConfig setLastFrameOverlay(FrameOverlay lastFrameOverlay) {
        this.lastFrameOverlay = lastFrameOverlay;
        return this;
    }

    /**
     * The number of frames per second to capture when recording. Must be positive; values less than 1
     * are set to 1.
     * @param frameRate The number of frames per second
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        if (frameRate < 1) {
            Debugger.warnFormatted("Attempted to set frame rate less than 1, setting to 1");
            frameRate = 1;
        }
        this.frameRate = frameRate;

        // Calling frameRate after playbackFrameRate leaves the explicit playback rate untouched.
        derivePlaybackFrameRate();
        return this;
    }

    /**
     * The identifier to record with.
     * @param identifier the recording identifier; null is stored as an empty string
     * @see Recording#getId()
     */
    @Keep
    public RecordingConfig id(String identifier) {
        this.recordingId = identifier == null ? "" : identifier;
        return this;
    }

    /**
     * The number of milliseconds the final frame should be shown after playing back the video.
     * Negative values are set to 0.
     */
    @Keep
    public RecordingConfig lastFrameDelay(int lastFrameDelayMs){
        if (lastFrameDelayMs < 0) {
            Debugger.warnFormatted("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDelayMs = 0;
        }

        this.lastFrameDelay = lastFrameDelayMs;
        return this;
    }

    /**
     * Sets the last frame overlay image.
     * See {@link #lastFrameOverlayAsset(String)}
     * @param resourceId The resource id of the overlay image.
     * Typically something passed in like {@code R.drawable.my_drawable}.
     */
    @Keep
    public RecordingConfig lastFrameOverlay(int resourceId){
        this.lastFrameOverlayId = resourceId;

        return this;
    }

    /**
     * Overrides the last frame overlay image shown after a recording.
     * @param assetPath the path of an image in the app's assets to use as last frame overlay.
     */
    @Keep
    public RecordingConfig lastFrameOverlayAsset(String assetPath){
        this.lastFrameOverlayAsset = assetPath;

        return this;
    }


    /**
     * The maximum number of frames to include in the video output. Must be positive.
     * @param maxFrames The maximum number of frames per recording. Values less than 1 are set to 1.
     *                  A value of 1 is not compatible with the timelapse overflow strategy.
     */
    @Keep
    public RecordingConfig maxFrames(int maxFrames) {
        if (maxFrames < 1) {
            Debugger.warnFormatted("Attempted to set max frames to less than 1, setting to 1");
            maxFrames = 1;
        }

        this.maxFrames = maxFrames;
        return this;
    }

    /**
     * The strategy to use when the frame limit is reached. Can be any of the available options in
     * {@link OverflowStrategy}.
     * @param overflowStrategy the overflow strategy
     */
    @Keep
    public RecordingConfig overflowStrategy(OverflowStrategy overflowStrategy) {
        // Stored as a SoftReference. mergeWith reads it through get().
        this.overflowStrategyRef = new SoftReference<OverflowStrategy>(overflowStrategy);
        return this;
    }

    /**
     * The position of the peak within the recording.
     * @param peakLocation A number between 0 and 1. Numbers less than 0 are taken as 0, numbers
     * greater than 1 are taken as 1.
     */
    @Keep
    public RecordingConfig peakLocation(double peakLocation) {
        // NaN passes both checks and is stored unchanged.
        if (peakLocation < 0) {
            Debugger.warnFormatted("Attempted to set peak location to less than 0, setting to 0");
            peakLocation = 0.0;
        } else if (peakLocation > 1) {
            Debugger.warnFormatted("Attempted to set peak location to more than 1, setting to 1");
            peakLocation = 1.0;
        }

        this.peakLocation = peakLocation;
        return this;
    }

    /**
     * The number of frames per second shown during video playback. Defaults to 20% higher than the frame rate. Must be positive.
     * @param playbackFrameRate The number of frames per second
     */
    @Keep
    public RecordingConfig playbackFrameRate(int playbackFrameRate) {
        // The flag is set before clamping, so even an out-of-range value pins the playback rate
        // against later frameRate calls.
        this.playbackFrameRateSet = true;
        if (playbackFrameRate < 1) {
            Debugger.warnFormatted("Attempted to set playback frame rate less than 1, setting to 1");
            playbackFrameRate = 1;
        }
        this.playbackFrameRate = playbackFrameRate;
        return this;
    }
}
