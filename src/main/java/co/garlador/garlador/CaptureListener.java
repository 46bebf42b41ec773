package co.garlador.garlador;

/**
 * Hears the frame size a screen capture sets.
 */
interface CaptureListener {
    /**
     * Width first, then height, as in Frame's constructor.
     */
    void onSizeChanged(int width, int height);
}
