package co.garlador.garlador;

/**
 * The backend's report that someone opened a link this user shared.
 */
public final class SentShareOpenedEvent extends Event {
    private SentShareOpenedEvent() {
        super(EventType.SENT_SHARE_OPENED, false, new ParsedLink(null, null));
    }
}
