package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * Shows the first decoded frame of a GifImageView on the main thread, then counts the latch down.
 */
class ShowFirstFrameTask implements Runnable {
    private final GifImageView view;
    private final CountDownLatch latch;

    ShowFirstFrameTask(GifImageView view, CountDownLatch latch) {
        this.view = view;
        this.latch = latch;
    }

    @Override
    public void run() {
        // frameLock guards the hand-over of pendingDrawable between the decoding and main threads.
        synchronized (view.frameLock) {
            if (view.pendingDrawable != null) {
                view.currentDrawable = view.pendingDrawable;
                view.pendingDrawable = null;
                view.setImageDrawable(view.currentDrawable);
            }
        }
        // Counted down even when no frame was pending, so a thread waiting on the latch is never
        // left blocked.
        latch.countDown();
    }
}
