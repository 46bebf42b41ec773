package co.garlador.garlador;

/**
 * Decodes the next frame of a GifImageView on its frame loader thread.
 */
class NextFrameTask implements Runnable {
    /**
     * Holds the view until the task runs; the view does the decoding.
     */
    private final GifImageView view;

    NextFrameTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.loadFrame();
    }
}
