package co.garlador.garlador;

/**
 * A screen capture that could not be made.
 */
class CaptureException extends Exception {
    /**
     * Checked, so every caller of a capture has to handle the failure.
     */
    CaptureException(String message) {
        super(message);
    }
}
