package co.garlador.garlador;

/**
 * The state of a share.
 */
public enum ShareState {
    /**
     * This enum holds no state other than SENT.
     */
    SENT
}
