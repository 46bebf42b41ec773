/*
 * Batches event payloads in a list guarded by a lock and sends them from its own handler thread.
 * add queues a payload and schedules a run two seconds later; flush schedules one at once. A run
 * sends the whole queue in one request, with the stored referral link as the user id. Each
 * share-opened event in the answer then goes to the app's listener on the main thread.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues the SDK's events and posts them to the backend a moment later, or at once on flush().
 * The backend answers with the events for this user, which go to the app's listener.
 */
class EventBus implements Runnable {
    private static final long BATCH_DELAY_MS = 2000L;

    private final SharedPreferences prefs;
    private final Handler handler;
    private final List<EventPayload> queue = new ArrayList<EventPayload>();

    EventBus(Context context) {
        this.prefs = ServiceLocator.getInstance(context).getPreferences();
        this.handler = Utils.createHandlerThread("EventBus");
    }

    void add(BaseEvent event) {
        synchronized (queue) {
            queue.add(event.payload);
        }
        // Each add posts another delayed run. The first run to fire sends everything queued, and
        // later runs find the list empty and return.
        handler.postDelayed(this, BATCH_DELAY_MS);
    }

    void flush() {
        handler.post(this);
    }

    /**
     * Posts the queued events with this user's id (none before the first share is submitted).
     */
    @Override
    public void run() {
        List<EventPayload> events;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock, so events added during the network call go into
            // the next batch.
            events = new ArrayList<EventPayload>(queue);
            queue.clear();
        }

        ShareClient client = ServiceLocator.getInstance().getShareClient();
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("userId", prefs.getString("garlador-referral-link", null));
        body.put("events", events);
        JsonArray answer = client.fetch(client.post("/events", body), JsonArray.class);
        BaseEventListener listener = ServiceLocator.getInstance().getShareSender().listener;
        // Nothing is delivered when no answer came back or no listener is set.
        if (answer == null || listener == null) {
            return;
        }

        try {
            for (JsonElement element : answer) {
                EventType type = client.jsonDecoder.fromJson(element.getAsJsonObject().get("type"), EventType.class);
                // Only the two share-opened types are delivered. Link-clicked and unrecognised
                // types map to null and are skipped.
                Class<? extends Event> kind = type == EventType.SENT_SHARE_OPENED ? SentShareOpenedEvent.class
                        : type == EventType.RECEIVED_SHARE_OPENED ? ReceivedShareOpenedEvent.class : null;
                if (kind != null) {
                    Utils.runOnMainHandler(listener, new ListenerEventTask(listener, client.jsonDecoder.fromJson(element, kind)));
                }
            }
        } catch (JsonParseException e) {
            // A malformed element ends the loop, so any later elements in the same answer are not
            // delivered.
            Debugger.warnFormatted("Failed to read the backend's events: %s", e.getMessage());
        }
    }
}
