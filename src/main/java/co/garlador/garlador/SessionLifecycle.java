/*
 * Turns session callbacks into events and recording actions. A session start queues a
 * session-started event once per session, and opening a link sends it again with the link, then
 * reports referral links to the share listener. Pausing the app pauses any recording. Ending a
 * session queues and flushes an end event, replaces the token, pauses recording and saves the
 * local time offset. The sessionStarted flag links start and end: it is set by startSession and
 * cleared by onSessionEnd.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

class SessionLifecycle implements SessionListener {
    private final EventBus eventQueue;
    private final RecordingManager recorder;
    private final SessionInfo tokenProvider;
    private final SharedPreferences prefs;
    /**
     * Standard URI given to every session-started event; the event uses it to decide whether a
     * launch link is a recognized deep link.
     */
    private final Uri uri;
    private boolean sessionStarted;

    SessionLifecycle(Context context, Uri uri) {
        ServiceLocator locator = ServiceLocator.getInstance(context);
        this.eventQueue = locator.getEventBus();
        this.recorder = locator.getRecordingManager();
        this.tokenProvider = locator.getSessionInfo();
        this.prefs = locator.getPreferences();
        this.uri = uri;
    }

    @Override
    public void onSessionStart() {
        startSession(null, false);
    }

    void startSession(Uri uri, boolean forceUpdate) {
        // forceUpdate bypasses the once-per-session check; the flag is set on both paths.
        if (forceUpdate || !sessionStarted) {
            SessionStartedEvent event = SessionStartedEvent.create(
                    tokenProvider.getToken(),
                    this.uri,
                    uri);
            eventQueue.add(event);
        }
        sessionStarted = true;
    }

    /**
     * A link that opened the app: the session-started event is sent again carrying it, and a link
     * with a referral code (_m) reaches the listener as a link click.
     */
    void openLink(Uri uri) {
        startSession(uri, true);
        BaseEventListener listener = ServiceLocator.getInstance().getShareSender().listener;
        // Only links carrying an _m query parameter are reported, and only if a share listener is
        // set. The listener is read once, so a concurrent change cannot make it null after the
        // check.
        if (listener != null && uri.getQueryParameter("_m") != null) {
            Event.ParsedLink link = Event.parseLink(uri, ServiceLocator.getInstance().getReferralManager());
            LinkClickedEvent event = new LinkClickedEvent(Uri.parse(link.url), link.referralCode);
            Utils.runOnMainHandler(listener, new ListenerEventTask(listener, event));
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        recorder.pauseRecordingNow();
    }

    @Override
    public void onSessionEnd() {
        // The end event takes the current token before regenerateToken replaces it, so events
        // added afterwards carry the next session's token.
        SessionEndEvent event = SessionEndEvent.create(tokenProvider.getToken());
        eventQueue.add(event);
        eventQueue.flush();
        tokenProvider.regenerateToken();
        // Cleared so the next onSessionStart sends a session-started event again.
        sessionStarted = false;

        // Pause any ongoing recording
        recorder.pauseRecordingNow();

        prefs.edit()
                .putLong("garlador-local-time-offset", Clock.getLocalTimeOffset())
                .apply();
    }
}
