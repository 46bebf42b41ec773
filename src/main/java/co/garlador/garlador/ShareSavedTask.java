package co.garlador.garlador;

import java.util.List;

/**
 * Hands the saved shares to the app's callback on its handler.
 */
class ShareSavedTask implements Runnable {
    final SharingManager manager;
    final Garlador.ShareCallback callback;
    final List<Share> shares;

    ShareSavedTask(SharingManager manager, Garlador.ShareCallback callback, List<Share> shares) {
        this.manager = manager;
        this.callback = callback;
        this.shares = shares;
    }

    @Override
    public void run() {
        // The callback gets the same list object that was passed in.
        callback.shares(shares);
    }
}
