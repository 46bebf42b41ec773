package co.garlador.garlador;

/**
 * Hands one event (a link click, or a share-opened event from the backend) to the app's listener.
 */
class ListenerEventTask implements Runnable {
    final BaseEventListener listener;
    final Object event;

    ListenerEventTask(BaseEventListener listener, Object event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        if (event instanceof LinkClickedEvent) {
            listener.linkClicked((LinkClickedEvent) event);
        } else if (event instanceof ReceivedShareOpenedEvent) {
            listener.receivedShareOpened((ReceivedShareOpenedEvent) event);
        } else if (event instanceof SentShareOpenedEvent) {
            listener.sentShareOpened((SentShareOpenedEvent) event);
        }
    }
}
