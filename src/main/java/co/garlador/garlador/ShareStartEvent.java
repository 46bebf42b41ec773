package co.garlador.garlador;

/**
 * A share that may have happened: no result came back, but a channel was picked (or, before API
 * 22, could not be known).
 */
class ShareStartEvent extends BaseEvent {
    private ShareStartEvent(String token, String shareId, String channel) {
        super("share-started", token, shareId, channel);
    }

    /**
     * Reported as sharePossiblyCompleted, because no result came back to prove the share.
     */
    static ShareStartEvent create(String token, String shareId, String channel) {
        return new ShareStartEvent(token, shareId, channel);
    }
}
