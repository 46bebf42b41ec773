package co.garlador.garlador;

/**
 * The current session's token, which every event carries; a new one is made when a session ends.
 */
interface SessionInfo {
    String getToken();

    /**
     * Every event made after this call carries the new token.
     */
    void regenerateToken();
}
