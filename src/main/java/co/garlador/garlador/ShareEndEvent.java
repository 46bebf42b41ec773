package co.garlador.garlador;

/**
 * A share that the chosen app reported as done.
 */
class ShareEndEvent extends BaseEvent {
    private ShareEndEvent(String token, String shareId, String channel) {
        super("share-ended", token, shareId, channel);
    }

    /**
     * ShareResultCallback reports this to the listener as shareCompleted.
     */
    static ShareEndEvent create(String token, String shareId, String channel) {
        return new ShareEndEvent(token, shareId, channel);
    }
}
