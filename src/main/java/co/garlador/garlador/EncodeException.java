package co.garlador.garlador;

/**
 * The checked failure of encoding a recording's media.
 */
class EncodeException extends Exception {
    EncodeException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as the IOException of a failed PNG write.
     */
    EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
