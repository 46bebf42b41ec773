package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Asks the backend for its current copy of the given shares and hands that to the callback.
 */
class ShareSyncTask implements Runnable {
    /**
     * Built once; Gson needs the full List<Share> type, which erasure hides from List.class.
     */
    private static final Type shareListType = TypeToken.getParameterized(List.class, Share.class).getType();

    final ShareClient client;
    final List<Share> shares;
    final Garlador.ShareCallback callback;

    ShareSyncTask(ShareClient client, List<Share> shares, Garlador.ShareCallback callback) {
        this.client = client;
        this.shares = shares;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<Share> synced = client.fetch(client.post("/shares/sync", shares), shareListType);
        // On failure the callback is never called; the caller gets no answer and no error.
        if (synced != null) {
            callback.shares(synced);
        }
    }
}
