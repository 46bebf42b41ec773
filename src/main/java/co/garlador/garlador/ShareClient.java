package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The backend client: submits shares and uploads their media, syncs shares, fetches the share
 * behaviors and tells its listeners. Every request carries the app's identity and is measured.
 */
class ShareClient implements EncodeListener, Interceptor {
    static final okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");

    final String baseUrl;
    final OkHttpClient httpClient;
    final Gson jsonDecoder;
    private final Handler handler;
    /**
     * Copy-on-write, so listeners can be added while the network thread is looping over them.
     */
    final List<SubmitListener> submitListeners = new CopyOnWriteArrayList<SubmitListener>();
    final List<ChannelListener> channelListeners = new CopyOnWriteArrayList<ChannelListener>();
    final List<BehaviorListener> behaviorListeners = new CopyOnWriteArrayList<BehaviorListener>();

    /**
     * Null until start(): failures before then are not retried.
     */
    volatile RetryScheduler retryScheduler;
    /**
     * Volatile: start() sets it on the caller's thread, and intercept reads it on the network
     * thread.
     */
    private volatile AppConfig config;

    ShareClient(Context context) {
        this.baseUrl = context.getString(R.string.garlador_host);
        this.jsonDecoder = ServiceLocator.getInstance().getJsonDecoder();
        // One DnsTimer is given to both the resolver and MetricsInterceptor, so a request's DNS
        // time is reported with that request.
        DnsTimer dnsTimer = new DnsTimer();
        this.httpClient = new OkHttpClient.Builder()
                .dns(dnsTimer)
                .addInterceptor(this)
                .addNetworkInterceptor(new MetricsInterceptor(dnsTimer))
                .build();
        this.handler = Utils.createHandlerThread("Network");
    }

    /**
     * Identifies the app by the config's secret and app identifier from now on, attaches the debug
     * uploader, starts the sharing manager and fetches its share behaviors.
     */
    void start(AppConfig config) {
        // Set first, because intercept reads it for every request, including the uploads and fetch
        // started below.
        this.config = config;
        Debugger.setUploader(new DebugUploader(this));
        retryScheduler = new RetryScheduler(ServiceLocator.getInstance().getSharingManager());
        // Runs on the network thread, not on the caller's.
        handler.post(new BehaviorFetchTask(this));
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // header() replaces any header of the same name already on the request, so there is never
        // a second identity.
        return chain.proceed(chain.request().newBuilder()
                .header("Authorization", Credentials.basic(config.getSecretId(), config.getSecretKey()))
                .header("X-App-Identifier", config.getAppIdentifier())
                .build());
    }

    Request post(String path, Object body) {
        return new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(JSON, jsonDecoder.toJson(body)))
                .build();
    }

    /**
     * Runs the request and decodes the "data" of its answer, or returns null when it failed.
     */
    <T> T fetch(Request request, Type dataType) {
        Debugger.startMediumPriorityAction("http");
        Response response = null;
        try {
            // execute() blocks, so this runs on the network handler.
            response = httpClient.newCall(request).execute();
            // Any answer that is not 2xx gives null, and callers can't tell this apart from a
            // network failure.
            if (!response.isSuccessful()) {
                Debugger.logIfDebug("Request to %s failed, got %d", request.url().encodedPath(), response.code());
                return null;
            }
            // A body that is not JSON throws JsonParseException, which is caught below; a missing
            // "data" decodes to null.
            JsonObject answer = jsonDecoder.fromJson(response.body().string(), JsonObject.class);
            return jsonDecoder.fromJson(answer.get("data"), dataType);
        } catch (IOException | JsonParseException e) {
            Debugger.logErrorThrowable(e);
            Debugger.warnFormatted("Request to %s failed: %s", request.url().encodedPath(), e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the early return, so the response is always released.
            Utils.closeQuietly(response);
            // Closes the action opened by startMediumPriorityAction, even when the request failed.
            Debugger.finishAction();
        }
    }

    void addSubmitListener(SubmitListener listener) {
        submitListeners.add(listener);
    }

    void addChannelListener(ChannelListener listener) {
        channelListeners.add(listener);
    }

    void addBehaviorListener(BehaviorListener listener) {
        behaviorListeners.add(listener);
    }

    void submitShare(Share share) {
        // The time is taken now, so the wait in the queue before the task runs can be measured.
        handler.post(new ShareUploadTask(this, System.nanoTime(), post("/shares", share), share));
    }

    void syncShares(List<Share> shares, Garlador.ShareCallback callback) {
        handler.post(new ShareSyncTask(this, shares, callback));
    }

    @Override
    public void onEncoded(Context context, MediaType mediaType, File file, Share share) {
        uploadCopy(context, mediaType, file, share);
    }

    /**
     * Uploads media kept from a failed upload; a copy is sent, and a failure keeps that again.
     */
    void retryMediaWrite(Context context, MediaType mediaType, File file, Share share) {
        // The retried file is deleted only after its copy is queued; if the copy fails, the file
        // stays for a later retry.
        if (uploadCopy(context, mediaType, file, share) && !file.delete()) {
            Debugger.logIfDebug("Failed to delete retried media file: %s", file.getAbsolutePath());
        }
    }

    /**
     * The upload deletes the file it sends, so it sends a copy: the encoded file is the one shared.
     */
    private boolean uploadCopy(Context context, MediaType mediaType, File file, Share share) {
        File copy = Utils.copyFileToUpload(context, file);
        // If no copy could be made, nothing is uploaded, and the caller learns this from false.
        if (copy == null) {
            return false;
        }
        handler.post(new MediaUploadTask(this, System.nanoTime(), share, mediaType, copy));
        return true;
    }

    /**
     * Keeps the media of a failed upload in the retry directory, and schedules a retry.
     */
    void retryMediaUpload(File file, Share share) {
        ServiceLocator.getInstance().getSharingManager().onMediaReady(file, share);
        // Before start() the media is still kept, but no retry is scheduled.
        if (retryScheduler != null) {
            retryScheduler.scheduleRetry();
        }
    }

    /**
     * A share the backend refused is removed, so that it is not submitted again.
     */
    void discardShare(Share share) {
        ServiceLocator.getInstance().getSharingManager().removeShares(new SameShareFilter(share));
    }

    /**
     * The backend's id for this user becomes the user id of the referral codes made from now on.
     */
    void handleShareResponse(ShareResponse response) {
        String userId = response.getId();
        // An answer without an id leaves the stored user id as it was.
        if (userId == null) {
            return;
        }
        ServiceLocator locator = ServiceLocator.getInstance();
        // The id is stored in preferences as well as set on the referral manager.
        locator.getPreferences().edit().putString("garlador-referral-link", userId).apply();
        locator.getReferralManager().setCode(userId);
    }

    void onSharesSubmitted(List<Share> shares) {
        for (SubmitListener listener : submitListeners) {
            listener.onSharesSubmitted(shares);
        }
    }

    /**
     * Accepts the share with the same referral code as the given one.
     */
    static final class SameShareFilter implements Garlador.ShareFilter {
        private final ReferralCode referralCode;

        SameShareFilter(Share share) {
            this.referralCode = share.getReferralCode();
        }

        @Override
        public boolean accept(Share share) {
            // Matches on the referral code alone, so every stored share with this code is removed.
            return referralCode.equals(share.getReferralCode());
        }
    }
}
