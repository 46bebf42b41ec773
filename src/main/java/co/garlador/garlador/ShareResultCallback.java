package co.garlador.garlador;

/**
 * Tells the app's listener how a share ended, from the share event that was queued for it.
 */
class ShareResultCallback implements Runnable {
    final BaseEventListener listener;
    final BaseEvent event;

    ShareResultCallback(ShareSender sender, BaseEvent event) {
        // The listener is read once, here, so a later change to sender.listener doesn't reach this
        // callback.
        this.listener = sender.listener;
        this.event = event;
    }

    @Override
    public void run() {
        // Any other kind of event calls no listener method.
        if (event instanceof ShareEndEvent) {
            listener.shareCompleted();
        } else if (event instanceof ShareStartEvent) {
            listener.sharePossiblyCompleted();
        } else if (event instanceof ShareFallbackEvent) {
            listener.shareDismissed();
        }
    }
}
