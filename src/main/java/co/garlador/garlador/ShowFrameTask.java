package co.garlador.garlador;

/**
 * Hands the decoded frame of a GifImageView over for display and shows it, on the main thread.
 */
class ShowFrameTask implements Runnable {
    private final GifImageView view;

    ShowFrameTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        synchronized (view.frameLock) {
            if (view.pendingDrawable != null) {
                view.currentDrawable = view.pendingDrawable;
                view.pendingDrawable = null;
            }
        }
        // Called outside frameLock, whether or not a new frame was handed over.
        view.showNextFrame();
    }
}
