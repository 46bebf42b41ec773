package co.garlador.garlador;

/**
 * An event of the SDK, queued on the EventBus; its payload is what is posted to the backend.
 */
class BaseEvent {
    final String type;
    EventPayload payload;

    BaseEvent(String type, String token) {
        this.type = type;
        // Every event's payload starts with no URL. The four-argument constructor then sets the
        // share id and the channel.
        this.payload = new EventPayload(this, token, null);
    }

    BaseEvent(String type, String token, String shareId, String channel) {
        this(type, token);
        payload.shareId = shareId;
        payload.channel = channel;
    }
}
