/*
 * Moves pixels between Android bitmaps and the native frame codec reached through JNI. Decoding
 * fills a reusable ARGB_8888 bitmap from a stored frame. Saving copies a bitmap into a direct
 * buffer and passes it to the native encoder in J420 format, named by directory and frame number.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class BitmapCodec {
    Bitmap decodeFrame(String path, BitmapFactory.Options options, Frame frame) {
        final Frame decodedFrame = JNI.getImplementation().decode(path, frame);
        // A null result from the native decode means failure and is passed on to the caller as
        // null.
        if (decodedFrame == null) {
            return null;
        }

        Bitmap bitmap = null;
        if (options != null) {
            bitmap = options.inBitmap;
        }
        // The caller's inBitmap is reused only when its size matches; otherwise a new bitmap is
        // made and stored back in options so the next frame can reuse it.
        if (bitmap == null || bitmap.getWidth() != decodedFrame.width || bitmap.getHeight() != decodedFrame.height) {
            bitmap = Bitmap.createBitmap(decodedFrame.width, decodedFrame.height, Bitmap.Config.ARGB_8888);
            if (options != null) {
                options.inBitmap = bitmap;
            }
        }
        // After copying, the next line rewinds the frame buffer so its bytes can be read again
        // from the start.
        bitmap.copyPixelsFromBuffer(decodedFrame.bytes);
        ((Buffer) decodedFrame.bytes).rewind();
        return bitmap;
    }

    boolean saveBitmap(Bitmap bitmap, File f) {
        return saveBitmapFile(bitmap, f, false);
    }

    boolean saveBitmapFile(Bitmap bitmap, File f, boolean needsConversion) {
        // Sized to the bitmap's full pixel storage, rowBytes times height.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(byteBuffer);
        String dirPath = f.getParentFile().getAbsolutePath();
        // The file name must be a decimal frame number; ".../frames/12" gives dirPath ".../frames"
        // and frameNum 12, and a non-numeric name throws NumberFormatException.
        int frameNum = Integer.parseInt(f.getName());
        return encodeBuffer(byteBuffer, dirPath, frameNum, needsConversion);
    }

    boolean encodeBuffer(ByteBuffer byteBuffer, String dirPath, int frameNum, boolean needsConversion) {
        // If there are no pixels in the buffer, do not save an empty frame.
        if (byteBuffer.capacity() == 0) {
            return false;
        }
        // Success means the native encoder returned a positive value.
        return JNI.getImplementation().encode(byteBuffer, dirPath, frameNum, needsConversion, PixelFormat.J420) > 0;
    }
}
