package co.garlador.garlador;

/**
 * The client's own use of the SDK in a session, such as making a preview.
 */
class ClientEvent extends BaseEvent {
    /**
     * Private, so instances come from create, always with the type "client".
     */
    private ClientEvent(String token) {
        super("client", token);
    }

    static ClientEvent create(String token) {
        return new ClientEvent(token);
    }
}
