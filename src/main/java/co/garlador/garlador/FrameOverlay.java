/*
 * Draws a last-frame overlay image over a recording's final frame. A subclass supplies the image
 * bytes through openStream. withLastFrameOverlay copies the frame into a mutable ARGB_8888 bitmap,
 * decodes the overlay, stretches it to the frame size and paints it at the origin; on an exception
 * it returns the input bitmap instead. applyToFile does the same for a frame on disk, saving the
 * result beside it as a file named "-1" and returning that file only when the save succeeds.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

abstract class FrameOverlay implements Describable {
    /**
     * Shared and never modified, so drawing with it places the overlay at the origin with no
     * transform.
     */
    private static final Matrix identityMatrix = new Matrix();

    static FrameOverlay fromDrawable(@DrawableRes int id) {
        return new DrawableFrameOverlay(id);
    }

    static FrameOverlay fromAsset(@NonNull String asset) {
        return new AssetFrameOverlay(asset);
    }

    private void drawLastFrame(@NonNull Bitmap frame, @NonNull InputStream overlayStream) {
        Bitmap overlay = BitmapFactory.decodeStream(overlayStream, null, null);

        if (overlay == null) {
            Debugger.warnFormatted("Last frame overlay could not be decoded, skipping");
            Debugger.addString("lastFrameOverlayError", "decode-unsuccessful");
            return;
        }
        Debugger.addInt("frameHeight", frame.getHeight());
        Debugger.addInt("frameWidth", frame.getWidth());
        Debugger.addInt("lastFrameOverlayHeight", overlay.getHeight());
        Debugger.addInt("lastFrameOverlayWidth", overlay.getWidth());

        // Scaled to exactly the frame's width and height without filtering, so an overlay with
        // another aspect ratio is stretched rather than letterboxed.
        final Bitmap scaledOverlay = Bitmap.createScaledBitmap(overlay, frame.getWidth(), frame.getHeight(), false);
        Canvas canvas = new Canvas(frame);
        canvas.drawBitmap(scaledOverlay, identityMatrix, null);
    }

    abstract InputStream openStream(@NonNull Context context) throws IOException;

    Bitmap withLastFrameOverlay(@NonNull Context context, @NonNull Bitmap bitmap) {
        Debugger.startMediumPriorityAction("add-last-frame-overlay");
        Bitmap copy;
        try {
            // Canvas needs a mutable bitmap, so drawing goes into this copy and the caller's
            // bitmap stays unchanged.
            copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            try (InputStream input = openStream(context)) {
                drawLastFrame(copy, input);
            }
        } catch (IOException e) {
            Debugger.warnFormatted("Failed to add last frame overlay: %s", Debugger.stackTraceOf(e));
            Debugger.logErrorThrowable(e);
            // Each caught failure returns the original bitmap and drops the copy.
            return bitmap;
        } catch (RuntimeException e) {
            Debugger.logThrowable(e);
            return bitmap;
        } finally {
            Debugger.finishAction();
        }
        return copy;
    }

    @NonNull
    File applyToFile(@NonNull Context context, @NonNull File frameFile) {
        // Written into the same directory as the source frame, next to it.
        File lastFrameFile = new File(frameFile.getParentFile(), "-1");

        BitmapCodec bitmapCodec = ServiceLocator.getInstance().getBitmapCodec();

        Bitmap lastFrame = bitmapCodec.decodeFrame(frameFile.getAbsolutePath(), null, new Frame(0, 0));
        if (lastFrame == null) {
            Debugger.logDebug("Failed to read last frame, unable to apply last frame overlay.");
            return frameFile;
        }

        Bitmap overlaid = withLastFrameOverlay(context, lastFrame);

        boolean success = bitmapCodec.saveBitmap(overlaid, lastFrameFile);
        // When the overlay could not be applied, overlaid is the decoded lastFrame itself, and
        // that bitmap is the one recycled.
        overlaid.recycle();

        // Falls back to the unmodified frame file when saving the overlaid bitmap fails.
        return success ? lastFrameFile : frameFile;
    }

    @Override
    public String toString() {
        // Reads subclass fields directly, so a subclass not checked here prints as unknown.
        if (this instanceof AssetFrameOverlay) {
            return "lastFrameOverlayAsset=" + ((AssetFrameOverlay) this).assetPath;
        } else if (this instanceof DrawableFrameOverlay) {
            return "lastFrameOverlayDrawable=" + ((DrawableFrameOverlay) this).drawable;
        } else {
            return "lastFrameOverlay=unknown";
        }
    }
}
