package co.garlador.garlador;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

/**
 * A frame's size and pixels, RGBA as Bitmap.copyPixelsFromBuffer reads them; the native library
 * fills it by its field names.
 */
@Keep
class Frame {
    int width;
    int height;
    ByteBuffer bytes;

    Frame(int width, int height) {
        this.width = width;
        this.height = height;
        // Four bytes per pixel: 100×50 gives 20,000 bytes. It is direct so native code can address
        // it.
        bytes = ByteBuffer.allocateDirect(width * height * 4);
    }

    void recycle() {
        JNI.getImplementation().freeFrame(this);
    }
}
