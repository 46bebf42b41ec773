package co.garlador.garlador;

/**
 * The backend's report that this user opened someone's shared link.
 */
public final class ReceivedShareOpenedEvent extends Event {
    /**
     * Private in a final class, so only reflection makes one. Its link holds only nulls.
     */
    private ReceivedShareOpenedEvent() {
        super(EventType.RECEIVED_SHARE_OPENED, false, new ParsedLink(null, null));
    }
}
