package co.garlador.garlador;

/**
 * Preloads the first frames of a GifImageView on its frame loader thread.
 */
class PreloadTask implements Runnable {
    private final GifImageView view;

    PreloadTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Runs on whatever thread the task is posted to.
        view.preloadFirstFrame();
    }
}
