package co.garlador.garlador;

import java.util.Date;

/**
 * The record of one event as the backend receives it: its type, session token, time, and the
 * fields its kind sets.
 */
class EventPayload {
    final String type;
    final String token;
    final Date createdAt;
    final String url;
    String shareId;
    String channel;
    /**
     * Stays null unless the event's code sets it.
     */
    String versionName;

    EventPayload(BaseEvent event, String token, String url) {
        this.type = event.type;
        this.token = token;
        // Stamped when the event is made, so events in one batch keep their own times.
        this.createdAt = Utils.now();
        this.url = url;
    }
}
