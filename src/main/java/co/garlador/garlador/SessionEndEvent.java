package co.garlador.garlador;

/**
 * The end of a session, sent with the ending session's token.
 */
class SessionEndEvent extends BaseEvent {
    private SessionEndEvent(String token) {
        super("session-ended", token);
    }

    /**
     * The constructor is private, so every session end is made here and typed "session-ended".
     */
    static SessionEndEvent create(String token) {
        return new SessionEndEvent(token);
    }
}
