/*
 * Builds and launches shares. For each request it makes a Share with a fresh referral code, starts
 * media encoding or writes a fallback image, submits and stores the share, and wraps a chooser of
 * targeted send intents in an intent for ShareActivity. Shares live in SharedPreferences as a set
 * of JSON strings that is rewritten whole on every change; listener callbacks reporting shares
 * submitted or saved flip them to submitted. Server-sent behavior maps, guarded by lock, decide
 * which apps are offered and what media each gets, with BehaviorKind defaults when absent. A
 * class-wide flag with a two-second window drops overlapping requests, and the work runs on a
 * dedicated share thread.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

class SharingManager
        implements ShareStoreListener, ChannelListener, SubmitListener, BehaviorListener {

    /**
     * SharedPreferences key holding the string set of serialized shares.
     */
    private static final String GARLADOR_SHARES_KEY = "garlador-shares";

    /**
     * Class-wide and guarded by SharingManager.class. A new share is refused only while this flag
     * is set and less than shareWindowMs has passed since lastShareStartMs, so a flag that is
     * never reset blocks for at most two seconds.
     */
    private static boolean shareInProgress = false;
    private static long lastShareStartMs = 0;

    private static long shareWindowMs = 2000;

    private final Context context;

    final ReferralManager referralManager;

    final EventBus eventBus;

    /**
     * Handler on the dedicated "ShareThread"; the startup timeout task and ShareStartTask run
     * there, off the caller's thread.
     */
    final Handler shareHandler;

    private final SharedPreferences prefs;

    private final Gson jsonDecoder;

    private final RecordingManager recordingManager;

    /**
     * The four behavior maps are replaced together by onShareBehaviorsReceived and read by
     * behaviorsFor, both under lock. A null or empty map means the BehaviorKind default is used.
     */
    private Map<String, Integer> linkGifBehaviors;

    private Map<String, Integer> linkImageBehaviors;

    private Map<String, Integer> mediaGifBehaviors;

    private Map<String, Integer> mediaImageBehaviors;

    /**
     * Guards the four behavior maps so a reader never sees a mix of old and new sets.
     */
    private final Object lock = new Object();

    // Time of the last frecency cleanup
    private long lastCleanupMs = 0;

    final ShareClient shareClient;

    final SessionInfo sessionInfo;

    // Default share config, merged into the config of each share
    private volatile ShareConfig shareConfig = new ShareConfig();

    /**
     * Substrings matched against package names by matchesAnyPackage. buildTargetedIntents compares
     * the array itself by identity to tag the channel, so that tag only appears when this exact
     * array is passed, as shareByMail does.
     */
    private static final String[] mailPackages = {"mail", ".gm", "outlook", "k9"};
    /**
     * Same identity rule as mailPackages; share() passes this array.
     */
    private static final String[] messagingPackages = {"messaging", "message", "mms", "sms", "text", "conversations", "com.calea.echo"};

    /**
     * Key of the last target the user picked, set by onChannelSelected.
     */
    private String channel;
    private CachedActivityManager activityManager;

    /**
     * The ServiceLocator must already hold every service read here. Once constructed, this
     * instance is registered as the share client's submit, channel and behavior listener, so
     * callbacks may arrive from other threads.
     */
    public SharingManager(Context context) {
        this.context = context;

        ServiceLocator services = ServiceLocator.getInstance();

        this.jsonDecoder = services.getJsonDecoder();
        this.referralManager = services.getReferralManager();
        this.recordingManager = services.getRecordingManager();
        this.shareClient = services.getShareClient();
        this.sessionInfo = services.getSessionInfo();
        this.shareClient.addSubmitListener(this);
        this.shareClient.addChannelListener(this);
        this.eventBus = services.getEventBus();
        this.prefs = ServiceLocator.getInstance().getPreferences();
        this.shareHandler = Utils.createHandlerThread("ShareThread");
        this.activityManager = services.getFrecencyTracker();
        this.shareClient.addBehaviorListener(this);
        // Schedules a ShareTimeoutTask on the share thread two seconds after construction.
        this.shareHandler.postDelayed(new ShareTimeoutTask(this), 2000L);
    }

    private Intent createSendIntent(Uri uri, String message, String htmlMessage,
                                    Bundle bundle, String targetPackage) {
        Intent intent = new Intent();
        // A null target becomes an empty string, so the YouTube check cannot throw and the URI
        // grant still gets a package string.
        if (targetPackage == null) {
            targetPackage = "";
        }

        intent.setAction(Intent.ACTION_SEND);
        // Without a uri the intent is plain text. With one, the MIME type comes from the content
        // resolver, and read access is given both by the intent flag and by an explicit grant to
        // the target package.
        if (uri == null) {
            intent.setType("text/plain");
        } else {
            String contentType = context.getContentResolver().getType(uri);
            intent.setType(contentType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // YouTube gets the message as the subject and a fixed tag list ending in the app name as
        // the text; every other target gets the message as the text.
        if (targetPackage.equals("com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, message);
            intent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + Utils.getAppName(context));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);

        // The extra bundle is merged last, so any of its keys override the extras set above.
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        return intent;
    }

    /**
     * Turns the targeted intents into one chooser: the last intent becomes the chooser's main
     * intent and the rest are offered as initial intents.
     */
    private Intent createChooserIntent(Recording recording, String message, String htmlMessage,
                                       String shareId, ImmutableShareConfig config, File fallbackFile,
                                       String[] targetPackages, Bundle gmailExtras) {
        List<LabeledIntent> labeledIntents = buildTargetedIntents(
                recording, message, htmlMessage, fallbackFile, targetPackages, gmailExtras, config.getStrategy());

        // With no targeted intents, a plain system chooser is built around the fallback image if
        // there is one, otherwise the recording's GIF file.
        if (labeledIntents.isEmpty()) {
            Debugger.warnFormatted(
                    "Unable to create Garlador chooser intent (no intents found to handle media), " +
                            "defaulting to standard system chooser intent for GIFs only.");
            Uri mediaUri;
            if (fallbackFile != null) {
                mediaUri = toContentUri(fallbackFile);
            } else {
                mediaUri = toContentUri(MediaType.GIF.getFile(context, recording.getId(), recording.getMediaId()));
            }
            Intent intent = createSendIntent(mediaUri, message, htmlMessage, null, null);
            return Intent.createChooser(intent, config.getModalTitle());
        }

        // extras holds one slot fewer than the list. The loop copies every intent but the last
        // into extras and leaves the last in toUse; for A, B, C this gives extras [A, B] and toUse
        // C.
        LabeledIntent[] extras = new LabeledIntent[labeledIntents.size()-1];
        Iterator<LabeledIntent> labeledIntentIterator = labeledIntents.iterator();
        int i = 0;
        LabeledIntent toUse = null;
        while (labeledIntentIterator.hasNext()) {
            toUse = labeledIntentIterator.next();
            if (!labeledIntentIterator.hasNext()) {
                break;
            }
            extras[i] = toUse;
            i++;
        }

        Debugger.addInt("activityCount", labeledIntents.size());
        Intent intent;
        // From API 22 the chooser reports the pick through an IntentSender. The broadcast carries
        // the share id and the main intent, and FLAG_UPDATE_CURRENT with request code 0 replaces
        // the extras of any earlier pending intent, so the latest share id is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent selectedIntent = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            // Addressed to this app: from Android 8 an implicit broadcast reaches no manifest receiver.
            selectedIntent.setPackage(context.getPackageName());
            selectedIntent.putExtra("EXTRA_SHARE_ID", shareId);
            selectedIntent.putExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT", toUse);
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(
                            context, 0, selectedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            intent = Intent.createChooser(toUse, config.getModalTitle(), pendingIntent.getIntentSender());
        } else {
            intent = Intent.createChooser(toUse,config.getModalTitle());
        }
        // Set even when extras is empty, that is when only one target matched.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras);
        return intent;
    }

    /**
     * Chooses the media for one target from its score bits. A fallback override wins whenever bit
     * 4 is set; otherwise the result is null, meaning text only, when the recording has no media
     * or bit 2 is set. With media, no recording GIF and both URIs present, flags 8 skip the GIF
     * branch and return mp4Uri, and flags 0 return gifUri.
     */
    private static Uri pickMediaUri(
            int flags, Uri overrideMedia, Recording recording,
            Uri pngUri, Uri gifUri, Uri mp4Uri) {
        boolean hasMedia = recording.hasMedia();

        if (overrideMedia != null && (flags & 4) != 0) {
            return overrideMedia;
        }

        if (hasMedia && (flags & 2) == 0) {
            if (recording.hasGif() && (flags & 4) != 0) {
                return pngUri;
            } else if (gifUri != null && (flags & 4) != 0) {
                return gifUri;
            } else if (mp4Uri != null && (flags & 8) != 0) {
                return mp4Uri;
            } else {
                return gifUri;
            }
        } else {
            return null;
        }
    }

    /**
     * Only the host and path of baseUrl are passed on to the share.
     */
    private Uri buildShareUri(Uri baseUrl, Share share) {
        return share.buildUrl(baseUrl.getHost(), baseUrl.getPath());
    }

    private List<LabeledIntent> buildTargetedIntents(Recording recording,
                                                     String message, String htmlMessage, File fallbackFile,
                                                     String[] targetPackages, Bundle gmailExtras,
                                                     SharingStrategy strategy) {
        // Uses the same wantsGif test as behaviorsFor below, so the behavior map and the activity
        // filter agree on GIF versus image.
        Map<String, Integer> behaviors = behaviorsFor(strategy, recording);

        boolean wantsGif = recording.wantsGif() && MediaType.MP4.isAvailable(context);
        List<ShareTarget> activities = activityManager.filterActivities(wantsGif, behaviors);
        Debugger.addInt("activities", activities.size());
        List<LabeledIntent> ret = new ArrayList<LabeledIntent>(activities.size());

        String id = recording.getId();
        String mediaId = recording.getMediaId();
        // The URIs are built once and shared by every target. Each is null when its file is null
        // or the file provider is missing.
        Uri pngUri = toContentUri(MediaType.PNG.getFile(context, id, mediaId));
        Uri gifUri = toContentUri(MediaType.GIF.getFile(context, id, mediaId));
        Uri mp4Uri = MediaType.MP4.isAvailable(context) ? toContentUri(MediaType.MP4.getFile(context, id, mediaId)) : null;
        Uri overrideMedia = toContentUri(fallbackFile);

        for (ShareTarget app : activities) {
            String activityPackage = app.getPackageName();
            // A null targetPackages accepts every activity; otherwise the package must contain one
            // of the substrings.
            if (!matchesAnyPackage(targetPackages, activityPackage)) {
                continue;
            }
            int flags = app.getScore();
            Uri mediaUri = pickMediaUri(flags, overrideMedia, recording, pngUri, gifUri, mp4Uri);

            Intent intent = createSendIntent(mediaUri, message, htmlMessage, gmailExtras, activityPackage);
            intent.setComponent(new ComponentName(activityPackage, app.getActivityName()));

            // Bit 1 of the score asks for the target to start in a new task.
            if ((flags & 1) != 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            ret.add(new LabeledIntent(intent, activityPackage, app.getLabel(), app.getIcon()));
        }
        // Targeted share: fall back to all activities if none matched
        if (targetPackages != null) {
            // When a targeted share matched nothing, it retries once with null targets. That call
            // accepts every activity and never enters this branch, so the recursion stops.
            if (ret.isEmpty()) {
                Debugger.warnFormatted("Unable to get targeted intents, defaulting to regular share");
                return buildTargetedIntents(recording, message, htmlMessage, fallbackFile, null, gmailExtras, strategy);
            }

            String targetChannel;
            // Identity comparison: only the exact mailPackages or messagingPackages arrays are
            // tagged; any other array returns without a tag.
            if (targetPackages == mailPackages) {
                targetChannel = "mail";
            } else if (targetPackages == messagingPackages) {
                targetChannel = "messages";
            } else {
                return ret;
            }

            Debugger.addString("targetChannel", targetChannel);
            return ret;
        }

        return ret;
    }

    /**
     * Substring match, so a package ending in ".gm" matches the ".gm" entry; a null array matches
     * everything.
     */
    private static boolean matchesAnyPackage(String[] packages, String packageName) {
        if (packages == null) {
            return true;
        }

        for (String pkg : packages) {
            if (packageName.contains(pkg)) {
                return true;
            }
        }
        return false;
    }

    private static String joinWithNewline(String str1, String str2) {
        return str1 + "\n" + str2;
    }

    /**
     * This is a read-modify-write of the whole stored set, synchronized because the share thread
     * stores a share while the network thread marks it submitted.
     */
    private synchronized void saveShare(Share share) {
        // Read-modify-write: replaces the stored share with the same referral share id in place,
        // or appends it. The list is written back as a set, so its sorted order is not kept.
        List<Share> shares = this.loadShares();
        boolean found = false;
        for (int i = 0; i < shares.size(); i++) {
            if (shares.get(i).getReferralShareId().equals(share.getReferralShareId())) {
                shares.set(i, share);
                found = true;
                break;
            }
        }
        if (!found) {
            shares.add(share);
        }
        this.persistShares(shares);
    }

    /**
     * Each share is saved separately, each with its own full read and write. The callback then
     * runs on the main handler through ShareSavedTask with the same list.
     */
    void saveShares(List<Share> shares, Garlador.ShareCallback callback) {
        for (Share share : shares) {
            this.saveShare(share);
        }

        if (callback != null) {
            Utils.runOnMainHandler(callback, new ShareSavedTask(this, callback, shares));
        }
    }

    private void syncShares(List<Share> localShares, Garlador.ShareCallback callback) {
        this.shareClient.syncShares(localShares, new ShareCallbackWrapper(this, callback));
    }

    /**
     * A null or empty server map falls back to the built-in defaults, and the localStrategy debug
     * flag records that this happened.
     */
    private Map<String, Integer> pickNonEmpty(Map<String, Integer> map, Map<String, Integer> defaults) {
        if (map == null || map.isEmpty()) {
            Debugger.addFlag("localStrategy", true);
            return defaults;
        }
        return map;
    }


    private Map<String, Integer> getLinkGifBehaviors() {
        return pickNonEmpty(this.linkGifBehaviors, BehaviorKind.LINK_GIF);
    }

    private Map<String, Integer> getLinkImageBehaviors() {
        return pickNonEmpty(this.linkImageBehaviors, BehaviorKind.LINK_IMAGE);
    }

    private Map<String, Integer> getMediaGifBehaviors() {
        return pickNonEmpty(this.mediaGifBehaviors, BehaviorKind.MEDIA_GIF);
    }

    private Map<String, Integer> getMediaImageBehaviors() {
        return pickNonEmpty(this.mediaImageBehaviors, BehaviorKind.MEDIA_IMAGE);
    }

    /**
     * The visible link text drops the leading lowercase scheme and "://", so only host and path
     * show, while href keeps the full url.
     */
    private static String buildHtmlMessage(String message, String url) {
        return message + "<br /><a href=\"" + url + "\">" + url.replaceFirst("[a-z]+://", "") + "</a>";
    }

    /**
     * Picks one of the four behavior maps from the strategy and whether the recording wants a GIF.
     * Any strategy other than LINK is handled as MEDIA.
     */
    private Map<String, Integer> behaviorsFor(SharingStrategy strategy, Recording recording) {
        Map<String, Integer> behaviors;
        boolean wantsGif = recording.wantsGif() && MediaType.MP4.isAvailable(context);

        // The maps are read under the same lock that onShareBehaviorsReceived writes them under.
        synchronized (lock) {
            if (strategy == SharingStrategy.LINK) {
                if (wantsGif) {
                    Debugger.addString("behavior", "link-gif");
                    behaviors = getLinkGifBehaviors();
                } else {
                    Debugger.addString("behavior", "link-image");
                    behaviors = getLinkImageBehaviors();
                }
            } else /* strategy == SharingStrategy.MEDIA */ {
                if (wantsGif) {
                    Debugger.addString("behavior", "media-gif");
                    behaviors = getMediaGifBehaviors();
                } else {
                    Debugger.addString("behavior", "media-image");
                    behaviors = getMediaImageBehaviors();
                }
            }
        }
        return behaviors;
    }

    private void runEncoder(MediaEncoder encoder, Recording recording, ImmutableShareConfig shareConfig, Share share, CyclicBarrier barrier) {
        encoder.scheduleEncode(context, recording, shareConfig, share, shareClient, barrier);
    }

    /**
     * Serializes each share to JSON with the service locator's Gson. Identical JSON strings
     * collapse in the set.
     */
    private void persistShares(List<Share> shares) {
        Set<String> serializedShares = new HashSet<String>();
        for (Share share : shares) {
            serializedShares.add(jsonDecoder.toJson(share));
        }

        // Overwrites the whole stored set. apply updates the in-memory preferences at once and
        // writes them to disk in the background.
        prefs.edit().putStringSet(GARLADOR_SHARES_KEY, serializedShares).apply();
    }

    /**
     * Returns an empty list when nothing is stored. Entries that fail to parse are skipped with a
     * warning rather than failing the load.
     */
    private List<Share> loadShares() {
        Set<String> serializedShares = prefs.getStringSet(GARLADOR_SHARES_KEY, Collections.<String>emptySet());
        List<Share> shares = new ArrayList<Share>();
        for (String serializedShare : serializedShares) {
            try {
                Share share = jsonDecoder.fromJson(serializedShare, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (JsonParseException e) {
                Debugger.warnFormatted("Local share JSON was malformed, skipping it (got %s)", e);
            }
        }
        // Sorted by Share's own ordering, which is why the serializer keeps a date on each share.
        Collections.sort(shares);
        return shares;
    }

    /**
     * Marks each share submitted, then stores the list without a callback.
     */
    private void submitShares(List<Share> shares) {
        for (Share share : shares) {
            share.setSubmitted(true);
        }

        this.saveShares(shares, null);
    }

    /**
     * Clears the in-progress flag under the same class lock that startShare checks it under.
     */
    static void resetShareInProgress() {
        synchronized (SharingManager.class) {
            SharingManager.shareInProgress = false;
        }
    }

    /**
     * The file provider authority is the package name plus a fixed suffix; toContentUri fails when
     * no provider in the manifest uses it.
     */
    private String fileProviderAuthority() {
        return this.context.getPackageName() + ".garlador_file_provider";
    }

    /**
     * Must run off the main thread, since it encodes or writes files. It returns an intent for
     * ShareActivity that carries the chooser, not the chooser itself.
     */
    Intent createShareIntent(
            ImmutableShareConfig config, Uri baseUrl,
            String[] targetPackages, Bundle extras) {
        ReferralCode referralCode = this.referralManager.generateReferralCode();
        Debugger.addFlag("hasUserId", referralCode.hasUserId());

        Share share = config.createShare(referralCode);
        share.setBaseUrlFromUri(baseUrl);
        RecordingConfig recordingConfig = new RecordingConfig().id(config.getRecordingId());
        Recording recording = recordingManager.getOrCreateRecording(recordingConfig);

        String existingMediaId = recording.getMediaId();
        File fallbackFile = null;

        if (existingMediaId == null) {
            recording.setMediaId(null);
        }
        share.setMediaId(recording.getMediaId());

        // Built after the base url is set on the share, because buildShareUri asks the share for
        // its url.
        Uri shareUrl = buildShareUri(baseUrl, share);

        Debugger.addString("media", "no-source");
        // A recording with a GIF uses the shared encoder alone. Otherwise every available encoder
        // runs, and with more than one they meet at a barrier sized to their count.
        if (recording.hasMedia()) {
            if (recording.hasGif()) {
                MediaEncoder sharedEncoder = MediaEncoder.getSharedInstance();
                this.runEncoder(sharedEncoder, recording, config, share, null);
            } else {
                List<MediaEncoder> encoders = MediaEncoder.getEncoders(context);
                // With several encoders, a CyclicBarrier makes them wait for each other
                CyclicBarrier barrier = encoders.size() > 1 ? new CyclicBarrier(encoders.size()) : null;
                for (MediaEncoder encoder : encoders) {
                    this.runEncoder(encoder, recording, config, share, barrier);
                }
            }
            Debugger.addString("media", "encode");
        } else {
            // With no media, the share is flagged as a GIF fallback, which serializes as gifState,
            // and a fallback image file is written for the chooser.
            share.markGifFallback();
            long fallbackStart = System.nanoTime();
            fallbackFile = Utils.getFallbackImageFile(context, config);
            Debugger.addElapsedMetric("writeFallbackMs", fallbackStart);
        }

        // Submitted to the server, then stored locally as not yet submitted. It stays that way
        // until a listener callback marks it submitted.
        this.shareClient.submitShare(share);
        this.storeShare(share);
        String shareUrlString = shareUrl.toString();
        String message = config.getMessage();
        String messageWithLink = joinWithNewline(message, shareUrlString);
        String htmlMessage = buildHtmlMessage(message, shareUrlString);

        Intent chooserIntent = createChooserIntent(
                recording, messageWithLink, htmlMessage, share.getReferralShareId(),
                config, fallbackFile, targetPackages, extras);

        // The share id travels with the chooser so ShareActivity can report the result against
        // this share.
        Intent activityIntent = new Intent(context, ShareActivity.class);
        activityIntent.putExtra("EXTRA_SHARE_INTENT", chooserIntent);
        activityIntent.putExtra("EXTRA_SHARE_ID", share.getReferralShareId());

        return activityIntent;
    }

    /**
     * Returns null for a null file. A NullPointerException from the provider lookup is treated as
     * a missing file provider authority: it is logged and null is returned.
     */
    Uri toContentUri(File mediaFile) {
        if (mediaFile == null) {
            return null;
        }
        String authority = fileProviderAuthority();
        Uri contentUri = null;
        try {
            contentUri = GarladorFileProvider.getUriForFile(context, authority, mediaFile);
        } catch (NullPointerException e) {
            Debugger.warnFormatted("Application is misconfigured, there's no file provider declared with the " +
                    "expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by " +
                    "clicking \"Save changes\" in the Garlador configuration.", authority);
            Debugger.addString("error", "missing-authority");
        }
        return contentUri;
    }

    ShareConfig getShareConfig() {
        return this.shareConfig;
    }

    List<Share> getShares(Garlador.ShareCallback callback, Garlador.ShareFilter filter) {
        List<Share> shares = this.loadShares();
        List<Share> submittedShares = new ArrayList<Share>();
        // Without a filter, ShareLimitFilter is applied.
        if (filter == null) {
            filter = new ShareLimitFilter(this);
        }
        for (Share share : shares) {
            // Only submitted shares whose code carries a user id are returned and synced.
            if (!share.isSubmitted() || !share.getReferralCode().hasUserId()) {
                continue;
            }
            // RuntimeExceptions thrown by the caller's filter are rethrown wrapped in
            // WrappedException.
            try {
                if (filter.accept(share)) {
                    submittedShares.add(share);
                }
            } catch (RuntimeException e) {
                throw new WrappedException(e);
            }
        }

        // A sync starts only when some share passed. The list is returned at once, and sync
        // results reach the caller through the callback.
        if (!submittedShares.isEmpty()) {
            this.syncShares(submittedShares, callback);
        }

        return submittedShares;
    }

    void share(Activity activity, ShareConfig shareConfig, Uri baseUrl) {
        startShare(activity, shareConfig, baseUrl, messagingPackages, null);
    }

    /**
     * Checks the in-progress guard, merges the config, records debug details and posts the real
     * work to the share thread. For example, a start at 10000 ms blocks a second call at 11500 ms,
     * but a call at 12000 ms proceeds because 2000 ms has passed.
     */
    public void startShare(
            final Activity activity, final ShareConfig shareConfig,
            final Uri baseUrl, final String[] targetPackages, Bundle gmailExtras) {

        synchronized (SharingManager.class) {
            long elapsed = SystemClock.elapsedRealtime();
            if (!shareInProgress || elapsed - lastShareStartMs >= shareWindowMs) {
                shareInProgress = true;
                lastShareStartMs = elapsed;
            } else {
                Debugger.logDebug("Share already in progress, aborting");
                return;
            }
        }

        // The start time is also stored in ShareActivity's static field for end-to-end timing.
        long startNanos = ShareActivity.endToEndShareMs = System.nanoTime();

        // The caller's config is merged onto the default one set by setShareConfig.
        final ImmutableShareConfig config = this.shareConfig.mergeWith(shareConfig);
        Debugger.addObject("shareConfig", config);
        Debugger.addString("baseUrl", baseUrl.getHost() + baseUrl.getPath());
        Locale defaultLocale = Locale.getDefault();
        Debugger.addString("locale_country", defaultLocale.getCountry());
        Debugger.addString("locale_language", defaultLocale.getLanguage());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Debugger.addString("locale_script", defaultLocale.getScript());
        }

        this.postToShareThread(new ShareStartTask(this, startNanos, config, baseUrl, targetPackages, gmailExtras, activity));
    }

    /**
     * Keeps only the shares the filter rejects and rewrites the stored set; a null filter throws
     * here.
     */
    void removeShares(Garlador.ShareFilter filter) {
        List<Share> shares = this.loadShares();

        List<Share> newShares = new ArrayList<Share>();
        for (Share share : shares) {
            if (!filter.accept(share)) {
                newShares.add(share);
            }
        }
        this.persistShares(newShares);
    }

    void storeShare(Share share) {
        if (share != null) {
            this.saveShare(share);
        }
    }

    /**
     * A null config resets to an empty default. The field is volatile, so a share started on
     * another thread sees the latest value.
     */
    void setShareConfig(ShareConfig shareConfig) {
        this.shareConfig = shareConfig == null
            ? new ShareConfig()
            : shareConfig;
    }

    /**
     * The encoded file is moved into the retry directory under the share's id.
     */
    @Override
    public void onMediaReady(File file, Share share) {
        moveMediaFile(file, share);
    }

    void postToShareThread(Runnable task) {
        this.shareHandler.post(task);
    }

    void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Records the pick as a channel key and sends an event with the session token, plus the app's
     * version name when the package is found. The pick also counts toward the target's frecency.
     */
    @Override
    public void onChannelSelected(String packageName, String activityName) {
        String key = ShareTarget.joinKey(packageName, activityName);
        setChannel(key);
        BaseEvent channelEvent = new BaseEvent("share-channel-selected", sessionInfo.getToken());
        channelEvent.payload.channel = key;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            channelEvent.payload.versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {}
        this.eventBus.add(channelEvent);
        this.activityManager.scheduleIncrement(packageName, activityName);
    }

    @Override
    public void onSharesSubmitted(List<Share> shares) {
        this.submitShares(shares);
    }

    String getChannel() {
        return this.channel;
    }

    /**
     * The chooser's result: queued as a share event, and heard by the app's listener.
     */
    void onShareResult(boolean didShare, String shareId) {
        ServiceLocator.getInstance().getShareSender().sendShareEvent(didShare, shareId);
    }

    void shareByMail(Activity activity, ShareConfig shareConfig, Uri baseUrl) {
        startShare(activity, shareConfig, baseUrl, mailPackages, null);
    }

    void moveMediaFile(File oldFile, Share share) {
        File directory = Utils.getRetryDir(context);

        String extension = Utils.getFileExtensionWithDot(oldFile);

        // Lists existing files with the same extension, sorts them, and deletes from the front
        // until one remains. Three existing GIFs, for example, lose two before the new file is
        // added.
        File[] existing = directory.listFiles(new MediaFileFilter(this, extension));
        if (existing == null) {
            Debugger.warnFormatted("Unable to delete existing media, none found");
        } else {
            List<File> oldFiles = new ArrayList<File>(Arrays.asList(existing));
            Utils.sortFiles(oldFiles, true);
            while (oldFiles.size() >= 2) {
                File file = oldFiles.remove(0);
                if (!file.delete()) {
                    Debugger.logIfDebug("Failed to delete file: %s", file.getAbsolutePath());
                }
            }
        }

        // The new name is the referral share id plus the original extension, which
        // retryMediaWrites later splits back apart.
        File targetFile = new File(directory.getAbsolutePath() + "/" + share.getReferralShareId() + extension);

        // A failed rename is only logged, and the file stays where the encoder left it.
        boolean success = oldFile.renameTo(targetFile);

        if (!success) {
            Debugger.logDebug("Unable to rename " + oldFile.getPath() + " to " + targetFile.getPath());
        }
    }

    @Override
    public void onSharesSaved(List<Share> shares) {
        this.submitShares(shares);
    }

    /**
     * A null list is ignored and the previous maps stay.
     */
    @Override
    public void onShareBehaviorsReceived(List<ShareBehavior> behaviors) {
        if (behaviors == null) {
            Debugger.warnFormatted("Received null share behaviors");
            return;
        }

        Map<String, Integer> linkGifBehaviors = null;
        Map<String, Integer> linkImageBehaviors = null;
        Map<String, Integer> mediaGifBehaviors = null;
        Map<String, Integer> mediaImageBehaviors = null;
        // Strategies not in the list end up null and fall back to defaults. A later entry for the
        // same strategy overwrites an earlier one.
        for (ShareBehavior behavior : behaviors) {
            InternalShareStrategy strategy = behavior.strategy;
            if (strategy == null) {
               Debugger.warnFormatted("Skipping share behaviors that failed to deserialize");
               continue;
            }

            switch (strategy) {
                case LINK_GIF:
                    linkGifBehaviors = behavior.behaviors;
                    break;
                case LINK_IMAGE:
                    linkImageBehaviors = behavior.behaviors;
                    break;
                case MEDIA_GIF:
                    mediaGifBehaviors = behavior.behaviors;
                    break;
                case MEDIA_IMAGE:
                    mediaImageBehaviors = behavior.behaviors;
                    break;
            }
        }
        // All four maps are swapped in one locked step, so behaviorsFor never sees a partial
        // update.
        synchronized (lock) {
            this.linkGifBehaviors = linkGifBehaviors;
            this.linkImageBehaviors = linkImageBehaviors;
            this.mediaGifBehaviors = mediaGifBehaviors;
            this.mediaImageBehaviors = mediaImageBehaviors;
        }
    }

    /**
     * Retries the media upload for each file left in the retry directory.
     */
    void retryMediaWrites() {
        File retryDir = Utils.getRetryDir(context);
        File[] files = retryDir.listFiles();
        if (files == null) {
            Debugger.logDebug("Failed to get files in media retry directory");
            return;
        }
        for (File file : files) {
            MediaType mediaType = null;
            // The first media type whose extension ends the file name is used; files matching none
            // are skipped.
            for (MediaType type : MediaType.values()) {
                if (file.getName().endsWith(type.extension)) {
                    mediaType = type;
                    break;
                }
            }
            if (mediaType != null) {
                // The file name without its extension is the share id. A share not found in
                // storage is replaced by a placeholder holding only a code with that id.
                String shareId = file.getName().replace(mediaType.extension, "");
                Share share = null;
                for (Share iterationShare : this.loadShares()) {
                    if (iterationShare.getReferralShareId().equals(shareId)) {
                        share = iterationShare;
                        break;
                    }
                }
                // The stored shares are reloaded for each file, so every file costs one full read
                // of preferences.
                if (share == null) {
                    share = new Share(null, null,
                            new ReferralCode(null, shareId));
                }
                shareClient.retryMediaWrite(context, mediaType, file, share);
            }
        }
    }

    /**
     * Resubmits every stored share not yet marked submitted, in loadShares order.
     */
    void submitPendingShares() {
        List<Share> shares = this.loadShares();
        for (Share share : shares) {
            // Only submit unsubmitted shares,
            // others should be automatically handled by
            // syncShares in getShares(...)
            if (!share.isSubmitted()) {
                shareClient.submitShare(share);
            }
        }
    }

    void cleanupOldFiles() {
        // Runs at most once every five minutes
        if (Clock.currentTimeMillis() - lastCleanupMs < 300000L) {
            return;
        }
        // The time is recorded only after the refresh completes, so the five-minute window counts
        // from the end of the last refresh.
        this.activityManager.refreshAll();
        lastCleanupMs = Clock.currentTimeMillis();
    }
}
