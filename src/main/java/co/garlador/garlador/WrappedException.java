package co.garlador.garlador;

/**
 * An unchecked wrapper for an app callback's exception, thrown on after it is reported.
 */
class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) {
        // Keeps the original exception as the cause, so reports show the app's own exception.
        super(cause);
    }
}
