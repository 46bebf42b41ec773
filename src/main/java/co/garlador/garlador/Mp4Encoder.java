/*
 * Encodes a recording's list of frame image files into an H.264 MP4 file through a MediaCodec
 * input surface and a MediaMuxer. encode runs one pass that asks for the highest-valued listed AVC
 * profile and level, and retries once without them when that pass yields no file. Each pass builds
 * the format, configures and starts the codec, then alternates between decoding one frame file and
 * drawing it at a timestamp derived from the frame rate, and draining at most one output buffer
 * into the muxer, until a drain reports the end of stream. The codec, surface, muxer, buffer info
 * and output buffers are instance fields shared by these steps, and release frees them at the end
 * of every pass.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

class Mp4Encoder extends MediaEncoder {

    /**
     * AVC profiles createFormat may choose from; capacity 6 with load factor 1 holds the six
     * entries without a resize.
     */
    private static final Set<Integer> SUPPORTED_PROFILES = new HashSet<>(6, 1);

    static {
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    }

    // Number of microseconds to block waiting for an encoder output buffer
    private static final int DRAIN_TIMEOUT_US = 500000;

    private MediaCodec codec;
    private InputSurface inputSurface;
    private MediaMuxer muxer;
    /**
     * Filled by each dequeueOutputBuffer call in drainEncoder; configureCodec creates a new one
     * for each pass.
     */
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Track returned by muxer.addTrack once the output format is known; encodeFile resets it to 0
     * for each pass.
     */
    private int trackIndex;
    /**
     * Frames actually drawn to the surface in this pass; it drives the timestamps and the
     * failed-frame count.
     */
    private int frameCount;
    /**
     * Set for each pass by encodeFile and cleared by createFormat when no listed profile and level
     * are found; encode reads it to decide on a retry.
     */
    private boolean useCustomProfile;
    private volatile Recording recording;
    /**
     * Codec output buffers indexed by the dequeued buffer index; refreshed when the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] outputBuffers;
    /**
     * Sum of whole milliseconds spent decoding bitmaps; encodeFile does not reset it, so it keeps
     * adding up across passes on the same instance.
     */
    private long frameLoadTimeMs;

    /**
     * Uses the encoder the platform reports for this exact format, including profile, level and
     * size, and falls back to the default AVC encoder when none matches.
     */
    private MediaCodec createCodec(MediaFormat format) throws IOException {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String name = mcl.findEncoderForFormat(format);
        if (name == null) {
            return createDefaultEncoder();
        }
        return MediaCodec.createByCodecName(name);
    }

    /**
     * Handles one frame file per call: it decodes the file, draws it on the input surface and, for
     * the last index, applies the optional overlay, writes padding and signals end of input.
     * Returns COMPLETE for the last index even when decoding fails, ERROR when an earlier frame
     * fails to decode, and INCOMPLETE otherwise.
     */
    private StepResult encodeFrame(
            Context context,
            BitmapFactory.Options options,
            List<File> frameFiles,
            int frameRate,
            int frameNumber,
            Frame reusableFrame
    ) {

        boolean isLastFrame = frameNumber == frameFiles.size() - 1;
        StepResult stepResult = isLastFrame ? StepResult.COMPLETE : StepResult.INCOMPLETE;

        File frameFile = frameFiles.get(frameNumber);

        long bitmapStartTime = System.nanoTime();
        Bitmap frame = ServiceLocator.getInstance().getBitmapCodec()
                .decodeFrame(frameFile.getAbsolutePath(), options, reusableFrame);
        long bitmapLoadTime = System.nanoTime() - bitmapStartTime;
        // Each frame's time is cut to whole milliseconds before it is summed, so a 1.9 ms decode
        // adds 1.
        frameLoadTimeMs += bitmapLoadTime / (1000 * 1000);

        if (frame == null) {
            Debugger.logDebug("Unable to decode frame to bitmap, skipping");
            if (isLastFrame)
                codec.signalEndOfInputStream();

            return isLastFrame ? StepResult.COMPLETE : StepResult.ERROR;
        }

        // The timestamp uses frameCount, not frameNumber, so skipped frames leave no gap; at 10
        // fps the third drawn frame gets 2 * 1,000,000,000 / 10 = 200,000,000 ns.
        long presentationTimeNs = computeTimestamp(frameCount, frameRate);
        FrameOverlay overlay = recording.getLastFrameOverlay();
        Bitmap overlayFrame = isLastFrame && overlay != null
                ? overlay.withLastFrameOverlay(context, frame)
                : frame;

        // Only frames the surface accepts are counted, so a rejected frame does not move the next
        // timestamp forward.
        boolean added = inputSurface.drawFrame(overlayFrame, presentationTimeNs);
        if (added)
            frameCount++;

        // Padding is drawn before end of input is signalled, so the extra frames are still
        // encoded.
        if (isLastFrame) {
            writePadding(context, presentationTimeNs);
            codec.signalEndOfInputStream();
        }

        return stepResult;
    }

    /**
     * Resets the per-pass fields first, because encode may call this twice on the same instance.
     */
    private File encodeFile(
            Context context,
            Recording recording,
            List<File> frameFiles,
            boolean useCustomProfile
    ) throws EncodeException {
        this.recording = recording;
        frameCount = 0;
        trackIndex = 0;
        this.useCustomProfile = useCustomProfile;

        return encodeUsingSurface(context, recording, frameFiles);
    }

    /**
     * Returns the MP4 file, or null when no frame was drawn or when an EncoderException was
     * reported; any other runtime failure becomes an EncodeException. Each turn of the loop feeds
     * one frame until a step returns COMPLETE, and after that it only drains; the loop ends when
     * drainEncoder returns true.
     */
    private File encodeUsingSurface (
            Context context,
            Recording recording,
            List<File> frameFiles
    ) throws EncodeException {
        boolean success = false;
        int frameRate = recording.getFrameRate();

        // Reused for every frame that is loaded.
        Frame reusableFrame = new Frame(0, 0);

        File videoFile = null;

        try {
            MediaFormat format = createFormat(
                    recording.getWidth(),
                    recording.getHeight(),
                    useCustomProfile
            );
            codec = configureCodec(format, frameRate);

            // The input surface is taken from the configured codec before start, as MediaCodec
            // requires.
            inputSurface = new InputSurface(codec.createInputSurface());
            codec.start();
            videoFile = getMediaType().getRecordingFile(
                    context,
                    recording.getDirectoryName(),
                    recording.getId()
            );

            // Clears any older file at this path; once the output format arrives, the muxer writes
            // to the same path.
            if (!Utils.deleteFileIfExists(videoFile)) {
                Debugger.logDebug("Unable to delete previous MP4 file.");
            }

            inputSurface.makeCurrent();

            BitmapFactory.Options options = createReusableOptions(recording.getWidth(), recording.getHeight());
            StepResult stepResult = StepResult.INCOMPLETE;
            int frameNumber = 0;
            this.outputBuffers = codec.getOutputBuffers();
            while (!success) {
                // After COMPLETE no more frames are fed, and each further turn only drains until
                // the end of stream.
                if (stepResult != StepResult.COMPLETE) {
                    stepResult = encodeFrame(
                            context,
                            options,
                            frameFiles,
                            frameRate,
                            frameNumber,
                            reusableFrame
                    );
                    ++frameNumber;
                }

                // A failed decode skips draining for that turn, and the next turn moves on to the
                // next frame.
                if (stepResult == StepResult.ERROR)
                    success = false;
                else
                    success = drainEncoder(context);
            }

            // Counts frames that failed to decode or that the surface did not accept; 30 files
            // with 28 drawn gives 2.
            Debugger.addInt("failedFrames", frameFiles.size() - frameCount);
            Debugger.addMetric("frameLoadTimeMs", frameLoadTimeMs);
            // When no frame was drawn, no file is returned, which lets encode retry without the
            // custom profile.
            if (frameCount <= 0)
                videoFile = null;
        } catch (EncoderException ex) {
            ex.report();
            videoFile = null;
        } catch (RuntimeException ex) {
            Debugger.logIfDebug("Exception during encoding", ex);
            throw new EncodeException("Unknown error", ex);
        } finally {
            // Runs on success and on failure, so every pass frees its codec, surface and muxer.
            reusableFrame.recycle();
            release();
        }

        return videoFile;
    }

    /**
     * Draws two extra null-bitmap frames, draining before, between and after them. The first sits
     * at lastFrameTs plus the delay in milliseconds converted to nanoseconds, and the second half
     * a frame interval later. At 10 fps that interval is 1000 / 10 * 500,000 = 50,000,000 ns;
     * because of integer division, 30 fps gives 33 * 500,000 = 16,500,000 ns.
     */
    private void writePadding(Context context, long lastFrameTs) {
        // A delay below 1 adds no padding.
        if (recording.getLastFrameDelay() < 1)
            return;

        long durationNs = 1000 / recording.getFrameRate() * 500000L;
        long endTime = lastFrameTs + recording.getLastFrameDelay() * 1000L * 1000;

        drainEncoder(context);
        inputSurface.drawFrame(null, endTime);
        drainEncoder(context);
        inputSurface.drawFrame(null, endTime + durationNs);
        drainEncoder(context);
    }

    // Presentation time of the given frame in nanoseconds
    private static long computeTimestamp(int frameIndex, int frameRate) {
        // Multiplying before dividing keeps precision: frame 5 at 30 fps gives 5,000,000,000 / 30
        // = 166,666,666 ns.
        return frameIndex * 1000000000L / frameRate;
    }

    /**
     * Creates the default AVC encoder of the device.
     */
    private MediaCodec createDefaultEncoder() throws IOException {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    /**
     * Releases encoder resources. May be called after partial/failed initialization.
     */
    private void release() {
        // Each resource is released in its own try, so a failure in one does not stop the others
        // from being freed.
        if (inputSurface != null) {
            try {
                inputSurface.release();
            } catch (RuntimeException e) {
                Debugger.logIfDebug("Caught exception trying to release input surface", e);
            }
        }
        // stop throws if the muxer never started, and flush if the codec never started or failed;
        // the catch absorbs that, and each is released all the same.
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (RuntimeException e) {
                Debugger.logIfDebug("Caught exception trying to release media muxer", e);
            } finally {
                muxer.release();
            }
        }
        if (codec != null) {
            try {
                codec.flush();
                codec.stop();
            } catch (RuntimeException e) {
                Debugger.logIfDebug("Caught exception trying to release codec", e);
            } finally {
                codec.release();
            }
        }
    }

    @Override
    MediaType getMediaType() {
        return MediaType.MP4;
    }

    /**
     * The first pass asks for a custom profile and level. createFormat clears useCustomProfile
     * when none was found, so the second pass runs only when the first one used them and still
     * produced no file.
     */
    @Override
    File encode(Context context, Recording recording, List<File> frameFiles) throws EncodeException {

        File result = encodeFile(context, recording, frameFiles, true);

        if (result == null && useCustomProfile) {
            Debugger.addFlag("retry", true);
            Debugger.logDebug("Failed to encode with custom profile/level combination. Attempting again without these settings");
            result = encodeFile(context, recording, frameFiles, false);
        }

        return result;
    }

    @Override
    boolean isUploadable(Context context, String recordingId, String mediaId) {
        // A recording is uploadable only when its media file exists and is not empty.
        File videoFile = getMediaType().getFile(context, recordingId, mediaId);
        return videoFile.exists() && videoFile.length() > 0;
    }

    /**
     * Returns the first encoder in the device codec list that names the AVC MIME type, compared
     * without regard to case, and records its name; throws EncoderException when no such encoder
     * exists.
     */
    private  MediaCodecInfo findAvcEncoderInfo() throws EncoderException {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            String[] types = info.getSupportedTypes();
            for (String type : types)
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    Debugger.addString("codec", info.getName());
                    return info;
                }
        }

        throw new EncoderException("encode-h264", "Unable to get MediaCodecInfo");
    }

    /**
     * Creates the encoder, through createCodec on API 21 and above or the default AVC encoder
     * before that, then sets the frame rate and configures it for encoding. If configuration
     * fails, it releases the codec and throws an EncoderException, which SneakyThrows lets through
     * without a throws clause; on API 23 and above the exception also carries the error code,
     * diagnostic info and codec name.
     */
    @SneakyThrows
    MediaCodec configureCodec(MediaFormat mediaFormat, int framerate) {
        bufferInfo = new MediaCodec.BufferInfo();
        MediaCodec codec;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                codec = createCodec(mediaFormat);
            else
                codec = createDefaultEncoder();
        } catch (IOException e) {
            throw new EncoderException("encode-h264", "Unable to create MediaCodec", e);
        }

        // The frame rate is added only after the codec lookup; on API 21, findEncoderForFormat
        // requires a format without a frame rate.
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);

        try {
            codec.configure(
                    mediaFormat,
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE
            );
        } catch (Exception ex) {
            EncoderException error = new EncoderException(
                    "encode-h264",
                    "Unable to configure codec",
                    ex
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ex instanceof MediaCodec.CodecException)
            {
                final MediaCodec.CodecException codecException = (MediaCodec.CodecException) ex;
                error.addDetail("code", codecException.getErrorCode());
                error.addDetail("diagnostic", codecException.getDiagnosticInfo());
                error.addDetail("codec", codec.getName());
            }
            codec.release();
            throw error;
        }

        return codec;
    }

    /**
     * Builds the AVC surface-input format from the dimensions passed through Utils.roundUpTo16,
     * with 1,000,000 bit/s and a key frame every second, adding profile and level only when a
     * listed pair was found.
     */
    MediaFormat createFormat(int width, int height, boolean useCustomProfile) throws EncoderException {
        int level = -1, profile = -1;

        MediaCodecInfo codecInfo = findAvcEncoderInfo();
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo
            .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        // Among the encoder's profile/level pairs whose profile is in SUPPORTED_PROFILES, keeps
        // the largest profile constant together with the level of its first occurrence; the pairs
        // (Baseline, L31), (High, L4), (High, L51) yield High with L4.
        if (useCustomProfile) {
            MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
            int highestProfile = -1;
            int highestProfileLevel = -1;
            for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
                if (SUPPORTED_PROFILES.contains(profileLevel.profile)) {
                    if (profileLevel.profile > highestProfile) {
                        highestProfile = profileLevel.profile;
                        highestProfileLevel = profileLevel.level;

                        Debugger.addInt("mp4Profile", highestProfile);
                        Debugger.addInt("mp4Level", highestProfileLevel);
                    }
                }
            }

            profile = highestProfile;
            level = highestProfileLevel;
        }

        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                Utils.roundUpTo16(width),
                Utils.roundUpTo16(height)
        );

        format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        );
        format.setInteger(
                MediaFormat.KEY_BIT_RATE,
                1000000
        );
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // When no pair was chosen, or none was asked for, the format carries no profile or level,
        // and useCustomProfile is cleared so encode will not retry.
        if (profile > -1 && level > -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_LEVEL, level);
        } else {
            this.useCustomProfile = false;
        }

        return format;
    }

    /**
     * Takes at most one output buffer from the encoder and writes it to the muxer.
     * The muxer is created when the encoder reports its output format.
     *
     * @return true when the end of the stream was reached or the muxer could not be created
     */
    private boolean drainEncoder(Context context) {
        int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, DRAIN_TIMEOUT_US);
        boolean done = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

        // A timeout returns false, so the caller's loop calls again.
        if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Debugger.logDebug("Timed out waiting for OutputBuffer, requeueing");
            return false;
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
            // After a buffer change the output is dequeued once more and handled by the common
            // path below, with its own flags; a timeout waits for the next call, and another
            // negative result throws.
            encoderStatus = codec.dequeueOutputBuffer(bufferInfo, DRAIN_TIMEOUT_US);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
            done = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            File file = getMediaType().getRecordingFile(
                    context,
                    recording.getDirectoryName(),
                    recording.getId()
            );
            try {
                muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IllegalArgumentException e) {
                Debugger.logIfDebug("MP4 output isn't supported on this device", e);
                // Returning true ends the caller's loop in the same way the end of stream does.
                return true;
            } catch (IOException e) {
                Debugger.logIfDebug("Error creating MP4 file: %s", Debugger.stackTraceOf(e));
                return true;
            }

            MediaFormat newFormat = codec.getOutputFormat();
            trackIndex = muxer.addTrack(newFormat);
            muxer.start();
            return false;
        }

        if (encoderStatus < 0) {
            throw new RuntimeException("Unknown error waiting for OutputBuffer");
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Codec config data is not written as a sample.
            bufferInfo.size = 0;
        }

        if (bufferInfo.size > 0) {
            // Adjust the ByteBuffer values to match BufferInfo.
            ((Buffer) outputBuffers[encoderStatus]).position(bufferInfo.offset);
            ((Buffer) outputBuffers[encoderStatus]).limit(
                    bufferInfo.offset + bufferInfo.size
            );

            muxer.writeSampleData(
                    trackIndex,
                    outputBuffers[encoderStatus],
                    bufferInfo
            );
        }

        // Every dequeued buffer, whether written or empty, is handed back to the codec so it can
        // be used again.
        codec.releaseOutputBuffer(encoderStatus, false);

        return done;
    }

    @Override
    Handler createHandler() {
        return Utils.createHandlerThread("MP4Encoder");
    }
}
