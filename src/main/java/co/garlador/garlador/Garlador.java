package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.annotation.Keep;

import java.util.List;

/**
 * The class the game calls: starts the SDK and hands each call over to its manager.
 */
@Keep
public final class Garlador {
    private static volatile Garlador instance;

    private final Context context;
    private final SessionLifecycle sessionLifecycle;
    private final Uri baseUri;

    public enum CaptureMethod {
        VIEW, OPENGLES2, OPENGLES3
    }

    public interface ShareCallback extends ListenerState {
        void shares(List<Share> shares);
    }

    public interface ShareFilter {
        boolean accept(Share share);
    }

    private Garlador(Context context, SessionLifecycle sessionLifecycle, Uri baseUri) {
        this.context = context;
        this.sessionLifecycle = sessionLifecycle;
        this.baseUri = baseUri;
    }

    /**
     * Starts the SDK once. A null appConfig is read from the garlador_identifier resource; a
     * config that does not parse fails with "Invalid app configuration".
     */
    public static synchronized void start(Activity activity, String appConfig, CaptureMethod captureMethod, double scale) {
        if (instance != null) {
            return;
        }
        Context context = activity.getApplicationContext();
        AppConfig config = AppConfig.parseConfig(appConfig != null ? appConfig : context.getString(R.string.garlador_identifier));
        Debugger.init(context);
        ServiceLocator locator = ServiceLocator.getInstance(context);
        Clock.setLocalTimeOffset(locator.getPreferences().getLong("garlador-local-time-offset", 0));
        RecordingManager.initScreenCapture(captureMethod, scale);

        Uri baseUri = Utils.buildBaseUri(config.getAppIdentifier(), context.getResources());
        SessionLifecycle lifecycle = new SessionLifecycle(context, baseUri);
        ((Application) context).registerActivityLifecycleCallbacks(lifecycle);
        locator.getShareClient().start(config);
        instance = new Garlador(context, lifecycle, baseUri);
        lifecycle.startSession(activity.getIntent().getData(), false);
    }

    public static Garlador getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    private static ServiceLocator services() {
        return ServiceLocator.getInstance();
    }

    // Recording

    public static void startRecording(View view, RecordingConfig config) {
        services().getRecordingManager().scheduleCapture(view, config);
    }

    public static void pauseRecording() {
        services().getRecordingManager().pauseRecordingNow();
    }

    public static void endRecording() {
        services().getRecordingManager().endRecording();
    }

    /**
     * Captures a frame of the view into the active recording; completed marks the last frame.
     */
    public static void captureFrame(View view, boolean completed) {
        RecordingManager manager = services().getRecordingManager();
        manager.captureFrameForRecording(view, manager.activeRecording, completed);
    }

    public static void registerScoreChange(int delta) {
        services().getRecordingManager().onProgress(delta);
    }

    public static int getRecordingScore() {
        Recording recording = services().getRecordingManager().activeRecording;
        return recording != null ? recording.getOverflowStrategy().getRecordingScore() : 0;
    }

    public static void deleteRecording(String recordingId) {
        services().getRecordingManager().deleteRecording(recordingId);
    }

    public static int getRecordingFrameCount(String recordingId) {
        return services().getRecordingManager().getRecordingFrameCount(recordingId);
    }

    public static void setKeepCompleted(boolean keep) {
        services().getRecordingManager().setKeepCompleted(keep);
    }

    public static void setRecordingConfig(RecordingConfig config) {
        services().getRecordingManager().setRecordingConfig(config);
    }

    // Preview

    public static PreviewData previewRecording(String recordingId) {
        return services().getRecordingManager().previewRecording(recordingId);
    }

    public static GifImageView createPreviewView(Context context, PreviewData previewData) {
        return GifImageView.create(context, previewData);
    }

    // Sharing

    public static void share(Activity activity, ShareConfig shareConfig) {
        services().getSharingManager().share(activity, shareConfig, instance.baseUri);
    }

    public static void shareByMail(Activity activity, ShareConfig shareConfig) {
        services().getSharingManager().shareByMail(activity, shareConfig, instance.baseUri);
    }

    public static List<Share> getShares(ShareCallback callback, ShareFilter filter) {
        return services().getSharingManager().getShares(callback, filter);
    }

    public static void removeShares(ShareFilter filter) {
        services().getSharingManager().removeShares(filter);
    }

    public static void setShareConfig(ShareConfig shareConfig) {
        services().getSharingManager().setShareConfig(shareConfig);
    }

    // Events and links

    public static void setEventListener(EventListener listener) {
        services().getShareSender().setListener(listener);
    }

    public static void handleDeepLink(Uri uri) {
        instance.sessionLifecycle.openLink(uri);
    }

    // Diagnostics

    public static void setDebugEnabled(boolean enabled) {
        Debugger.setDebugEnabled(enabled);
    }

    public static void submitDebugData(String message) {
        Debugger.submitDebugData(message);
    }
}
