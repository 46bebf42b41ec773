package co.garlador.garlador;

/**
 * A share whose chooser was left without a result and without a channel picked.
 */
class ShareFallbackEvent extends BaseEvent {
    private ShareFallbackEvent(String token, String shareId, String channel) {
        super("share-fallback", token, shareId, channel);
    }

    /**
     * ShareResultCallback reports this to the listener as shareDismissed.
     */
    static ShareFallbackEvent create(String token, String shareId, String channel) {
        return new ShareFallbackEvent(token, shareId, channel);
    }
}
