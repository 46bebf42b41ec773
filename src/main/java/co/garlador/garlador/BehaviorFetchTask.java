package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Request;

/**
 * Fetches the app's share behaviors from the backend for the behavior listeners (null when the
 * fetch failed).
 */
class BehaviorFetchTask implements Runnable {
    /**
     * Built once: Gson needs the parameterized List type, which erasure would otherwise lose.
     */
    private static final Type behaviorListType = TypeToken.getParameterized(List.class, ShareBehavior.class).getType();

    final ShareClient client;

    BehaviorFetchTask(ShareClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        List<ShareBehavior> behaviors = client.fetch(
                new Request.Builder().url(client.baseUrl + "/behaviors").build(), behaviorListType);
        // Every listener gets the same list instance, null included.
        for (BehaviorListener listener : client.behaviorListeners) {
            listener.onShareBehaviorsReceived(behaviors);
        }
    }
}
