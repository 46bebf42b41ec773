/*
 * Process-wide singleton that builds each SDK service lazily and keeps it. Every getter
 * synchronizes on the locator. Java monitors are reentrant, so a service constructor running
 * inside one getter can call another getter on the same thread without deadlock.
 * getInstance(Context) has to run before the no-argument getInstance returns anything but null.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * The one holder of the SDK's services. Each getter creates its service on first call, so the
 * managers' constructors can ask the locator for each other.
 */
final class ServiceLocator {
    /**
     * Volatile, so the unsynchronized no-argument getInstance sees a fully published locator.
     */
    private static volatile ServiceLocator instance;

    /**
     * The application context, held for as long as the locator lives.
     */
    private final Context context;
    private Gson jsonDecoder;
    private EventBus eventBus;
    private SessionInfo sessionInfo;
    private RecordingStore recordingStore;
    private RecordingManager recordingManager;
    private ReferralManager referralManager;
    private ShareClient shareClient;
    private SharingManager sharingManager;
    private ShareSender shareSender;
    private CachedActivityManager frecencyTracker;
    private BitmapCodec bitmapCodec;
    private Handler taskQueue;

    private ServiceLocator(Context context) {
        this.context = context;
    }

    static synchronized ServiceLocator getInstance(Context context) {
        if (instance == null) {
            // The application context is taken so a passed Activity or Service is never kept by
            // the static field.
            instance = new ServiceLocator(context.getApplicationContext());
        }
        return instance;
    }

    static ServiceLocator getInstance() {
        // Returns null until getInstance(Context) has run.
        return instance;
    }

    SharedPreferences getPreferences() {
        // Not cached here: PreferenceStore keeps its own singleton and creates it from this
        // context on first use.
        return PreferenceStore.getInstance(context).getSharedPreferences();
    }

    synchronized Gson getJsonDecoder() {
        if (jsonDecoder == null) {
            // The plain type adapters match only their exact class. The hierarchy adapters for
            // BaseOverflowStrategy and FrameOverlay also cover their subclasses, so a concrete
            // strategy is still written as a name and a state. One Gson instance is built once and
            // reused by every caller.
            jsonDecoder = new GsonBuilder()
                    .registerTypeAdapter(Share.class, new ShareSerializer())
                    .registerTypeAdapter(Recording.class, new RecordingSerializer())
                    .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                    .registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .registerTypeHierarchyAdapter(BaseOverflowStrategy.class, new OverflowStrategySerializer(context))
                    .registerTypeHierarchyAdapter(FrameOverlay.class, new FrameOverlaySerializer())
                    .registerTypeAdapter(Rect.class, new RectSerializer())
                    .create();
        }
        return jsonDecoder;
    }

    synchronized EventBus getEventBus() {
        if (eventBus == null) {
            eventBus = new EventBus(context);
        }
        return eventBus;
    }

    synchronized SessionInfo getSessionInfo() {
        if (sessionInfo == null) {
            // The SessionInfo service is provided by a SessionTokenProvider.
            sessionInfo = new SessionTokenProvider();
        }
        return sessionInfo;
    }

    synchronized RecordingStore getRecordingStore() {
        if (recordingStore == null) {
            recordingStore = new RecordingStore(context);
        }
        return recordingStore;
    }

    synchronized RecordingManager getRecordingManager() {
        if (recordingManager == null) {
            recordingManager = new RecordingManager(context);
        }
        return recordingManager;
    }

    synchronized ReferralManager getReferralManager() {
        if (referralManager == null) {
            referralManager = new ReferralManager();
        }
        return referralManager;
    }

    synchronized ShareClient getShareClient() {
        if (shareClient == null) {
            shareClient = new ShareClient(context);
        }
        return shareClient;
    }

    synchronized SharingManager getSharingManager() {
        if (sharingManager == null) {
            sharingManager = new SharingManager(context);
        }
        return sharingManager;
    }

    synchronized ShareSender getShareSender() {
        if (shareSender == null) {
            shareSender = new ShareSender();
        }
        return shareSender;
    }

    synchronized CachedActivityManager getFrecencyTracker() {
        if (frecencyTracker == null) {
            // Built through the class's create factory rather than its constructor, and then kept
            // like the other services.
            frecencyTracker = CachedActivityManager.create(context);
        }
        return frecencyTracker;
    }

    synchronized BitmapCodec getBitmapCodec() {
        if (bitmapCodec == null) {
            bitmapCodec = new BitmapCodec();
        }
        return bitmapCodec;
    }

    synchronized Handler taskQueue() {
        if (taskQueue == null) {
            // Built once, so every caller posts to the same Handler.
            taskQueue = Utils.createHandlerThread("TaskQueue");
        }
        return taskQueue;
    }
}
