/*
 * Turns the start or end of a share into an event. Each call reads the session token and the
 * channel that SharingManager recorded, then clears the channel and queues the event. When a
 * listener is set, it posts a ShareResultCallback for that event to the main handler.
 */
package co.garlador.garlador;

import android.os.Build;

class ShareSender {
    private final EventBus eventQueue;
    private final SharingManager sharingManager;
    private final SessionInfo tokenProvider;

    /**
     * Volatile, because setListener and sendShareEvent may run on different threads.
     */
    volatile BaseEventListener listener;

    ShareSender() {
        ServiceLocator locator = ServiceLocator.getInstance();
        this.eventQueue = locator.getEventBus();
        this.sharingManager = locator.getSharingManager();
        this.tokenProvider = locator.getSessionInfo();
    }

    private BaseEvent createEvent(boolean isEnd, String shareId, String sessionToken) {
        String systemChannel = sharingManager.getChannel();

        // Cleared right after reading, so a recorded channel applies to one event only.
        sharingManager.setChannel(null);

        if (isEnd) {
            return ShareEndEvent.create(sessionToken, shareId, systemChannel);
        } else {
            boolean hasAccurateData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;

            boolean hasUsefulChannel = systemChannel != null && !systemChannel.isEmpty();

            // On API 22 and later a missing or empty channel gives a fallback event; otherwise a
            // start event is sent, so API 21 with a null channel still sends a start event.
            if (hasAccurateData && !hasUsefulChannel) {
                return ShareFallbackEvent.create(sessionToken, shareId, systemChannel);
            } else {
                return ShareStartEvent.create(sessionToken, shareId, systemChannel);
            }
        }

    }

    void setListener(BaseEventListener listener) {
        // The listener handler is created before the listener is published. A null listener leaves
        // any existing handler in place.
        if (listener != null) {
            // Ensure there is a handler for listener callbacks
            ListenerState.handler.set(Utils.createHandler("ShareListener"));
        }
        this.listener = listener;
    }

    void sendShareEvent(boolean isEnd, String shareId) {
        String sessionToken = tokenProvider.getToken();

        BaseEvent event = createEvent(isEnd, shareId, sessionToken);

        eventQueue.add(event);

        if (listener == null) {
            return;
        }

        Utils.runOnMainHandler(listener, new ShareResultCallback(this, event));
    }
}
