/*
 * Tears down a GifImageView's decoding state. It stops the frame loader's looper, recycles and
 * clears both drawables while holding the view's frame lock, and then frees the frame buffer.
 */
package co.garlador.garlador;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Quits the frame loader of a GifImageView and frees its bitmaps, on the frame loader thread.
 */
class DestroyTask implements Runnable {
    private final GifImageView view;

    DestroyTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Quitting drops frame loads still queued on the looper, so none of them runs after the
        // bitmaps below are freed.
        view.frameLoader.getLooper().quit();
        synchronized (view.frameLock) {
            recycle(view.currentDrawable);
            recycle(view.pendingDrawable);
            view.currentDrawable = null;
            view.pendingDrawable = null;
        }
        view.frameInfo.recycle();
    }

    /**
     * Only a BitmapDrawable has a bitmap to free; null and other drawables are skipped.
     */
    private static void recycle(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
    }
}
