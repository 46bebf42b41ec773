package co.garlador.garlador;

/**
 * A screen capture that is not ready to capture yet; preparing can be tried again.
 */
class PrepareException extends CaptureException {
    /**
     * Extends CaptureException, so handlers of that type catch it too.
     */
    PrepareException(String message) {
        super(message);
    }
}
