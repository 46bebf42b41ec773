package co.garlador.garlador;

/**
 * What the app's event listener hears: share results, share opens and link clicks.
 */
interface BaseEventListener extends ListenerState {
    /**
     * EventBus hands on these two kinds when they appear in the backend's answer.
     */
    void receivedShareOpened(ReceivedShareOpenedEvent event);

    void sentShareOpened(SentShareOpenedEvent event);

    void shareCompleted();

    void sharePossiblyCompleted();

    void shareDismissed();

    void linkClicked(LinkClickedEvent event);
}
