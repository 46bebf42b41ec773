/*
 * Passes a share callback through: shares it receives go to SharingManager.saveShares together
 * with the wrapped callback, instead of being delivered to that callback directly.
 */
package co.garlador.garlador;

import java.util.List;

class ShareCallbackWrapper implements Garlador.ShareCallback {
    final SharingManager manager;
    final Garlador.ShareCallback callback;

    ShareCallbackWrapper(SharingManager manager, Garlador.ShareCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void shares(List<Share> sharesList) {
        manager.saveShares(sharesList, callback);
    }
}
