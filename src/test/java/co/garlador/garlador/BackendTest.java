/*
 * Robolectric tests that run the SDK against a local HTTP backend bound to the configured host,
 * with a new backend for every test. Each test starts the SDK with start(), acts through the
 * public Garlador calls, then polls the backend's records and the stored share set with
 * TestSupport.waitFor, because requests go out on background handler threads. Listener events land
 * in heard in the order they arrive.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import co.garlador.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The backend client, events, deep links and debug data, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * This is the garlador_host resource, which ShareClient also reads as its base URL, so any
     * server bound to its port receives the SDK's requests.
     */
    private String host;
    private BackendStandIn backend;
    private HttpServer broken;
    private ActivityController<Activity> controller;
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        host = RuntimeEnvironment.getApplication().getString(R.string.garlador_host);
        backend = BackendStandIn.start(host);
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        backend.stop();
        if (broken != null) {
            broken.stop(0);
        }
    }

    /**
     * Starts the SDK with view capture at scale 1.0, then registers a listener that appends each
     * of the three event kinds to heard.
     */
    private void start() {
        Garlador.start(controller.get(), TestSupport.appConfig(TestSupport.CONFIG_JSON), Garlador.CaptureMethod.VIEW, 1.0);
        Garlador.setEventListener(new EventListener() {
            @Override public void receivedShareOpened(ReceivedShareOpenedEvent event) { heard.add(event); }
            @Override public void sentShareOpened(SentShareOpenedEvent event) { heard.add(event); }
            @Override public void linkClicked(LinkClickedEvent event) { heard.add(event); }
        });
    }

    /** Shares with no recorded media; returns the intent that starts the SDK's ShareActivity. */
    private Intent share() throws Exception {
        Garlador.share(controller.get(), new ShareConfig().recordingId("none"));
        Intent[] started = new Intent[1];
        // Polls until ShareStartTask has called startActivity on the activity; Robolectric's
        // shadow keeps the intent instead of launching it.
        TestSupport.waitFor(() -> (started[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static Set<String> storedShares() {
        // Shares still kept on the device are stored as JSON strings in this preference set; the
        // empty set means none are stored.
        return ServiceLocator.getInstance().getPreferences().getStringSet("garlador-shares", Collections.emptySet());
    }

    /** The referral code the backend stored for its i-th share: user id (8 characters), then share id. */
    private String code(int i) {
        return backend.shares().get(i).get("id").getAsString();
    }

    private List<String> events(String field) {
        // One entry per event in the backend's order, with null where the field is absent, so
        // positions line up with events.
        List<String> values = new ArrayList<>();
        for (JsonObject event : backend.events()) {
            values.add(event.has(field) ? event.get(field).getAsString() : null);
        }
        return values;
    }

    @Test
    public void theServersIdForASubmittedShareBecomesTheUserIdOfLaterReferralCodes() throws Exception {
        start();
        share();
        TestSupport.waitFor(() -> backend.shares().size() == 1);
        SystemClock.sleep(2000); // past the window in which a second share is ignored
        share();
        TestSupport.waitFor(() -> backend.shares().size() == 2);
        // The first share's answer carries an id that handleShareResponse saves as the referral
        // user id, so the second code starts with the same eight characters as the first.
        assertEquals(code(0).substring(0, 8), code(1).substring(0, 8));
    }

    @Test
    public void networkFailuresAndServerErrorsAreRetriedAndAClientErrorDropsTheShare() throws Exception {
        start();
        // Waits for a first event, so the client is known to reach the backend before the backend
        // goes down.
        TestSupport.waitFor(() -> !backend.events().isEmpty());
        backend.stop();
        share();
        TestSupport.waitFor(() -> storedShares().size() == 1);
        Thread.sleep(300); // the submit is refused meanwhile
        backend = BackendStandIn.start(host);
        // The submit of the share kept while the backend was down is retried, meets this 400, and
        // discardShare removes the share by its referral code, which empties the store.
        backend.failNext(400);
        TestSupport.waitFor(() -> storedShares().isEmpty());

        backend.failNext(500);
        share();
        // A 500 does not drop the share: it stays stored until a later submit is accepted and
        // marked as submitted.
        TestSupport.waitFor(() -> backend.shares().size() == 1 && storedShares().iterator().next().contains("\"isSubmitted\":true"));
    }

    @Test
    public void answersThatDoNotParseLeaveTheShareUnsubmittedAndTheClientWorking() throws Exception {
        backend.stop();
        List<String> posts = new CopyOnWriteArrayList<>();
        // A raw server on the loopback at the configured port answers every request with a 200
        // whose JSON body is cut off, so fetch fails to parse it and returns null.
        broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(host).getPort()), 0);
        broken.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("{\"data\":".getBytes());
            exchange.close();
        });
        broken.start();
        start();
        TestSupport.waitFor(() -> posts.contains("/events")); // after the start-up housekeeping
        share();
        TestSupport.waitFor(() -> posts.contains("/shares") && storedShares().size() == 1);
        int[] steps = {0};
        TestSupport.waitFor(() -> ++steps[0] == 30); // past the retry delay
        broken.stop(0);
        broken = null;
        // Unlike a network failure, an answer that does not parse is not retried: only one submit
        // is made, the share stays unsubmitted, and no referral user id is saved, because
        // handleShareResponse never ran.
        assertEquals(1, Collections.frequency(posts, "/shares"));
        assertTrue(storedShares().iterator().next().contains("\"isSubmitted\":false"));
        assertNull(ServiceLocator.getInstance().getPreferences().getString("garlador-referral-link", null));

        backend = BackendStandIn.start(host);
        share();
        TestSupport.waitFor(() -> backend.shares().size() == 1);
    }

    @Test
    public void eventsAreQueuedAndFlushedAndTheServersShareOpenedEventsReachTheListener() throws Exception {
        start();
        Garlador.startRecording(new View(controller.get()), new RecordingConfig().id("r"));
        TestSupport.waitFor(() -> Garlador.previewRecording("r") != null);
        Intent shareActivityIntent = share();
        TestSupport.waitFor(() -> backend.shares().size() == 1);
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup().get();
        // Feeding RESULT_OK back for the chooser intent that ShareActivity started yields a
        // ShareEndEvent, which the backend records as share-ended.
        shadowOf(shareActivity).receiveResult(shadowOf(shareActivity).getNextStartedActivity(), Activity.RESULT_OK, null);
        Garlador.handleDeepLink(Uri.parse("https://links.example/pursuit?_m=" + code(0)));

        // Stopping the activity takes SessionListener's started count to zero or below, which ends
        // the session.
        controller.pause().stop();
        for (int i = 0; i < 100 && !events("type").contains("session-ended"); i++) {
            Thread.sleep(50); // no clock moves: the session's end flushes the queue at once
        }
        assertTrue(events("type").containsAll(Arrays.asList("session-started", "client", "share-ended", "session-ended")));

        // The link click comes first; the received and sent share-opened events both name the
        // first eight characters of the shared code as the other user.
        TestSupport.waitFor(() -> heard.size() == 3);
        assertEquals(code(0).substring(0, 8), ((ReceivedShareOpenedEvent) heard.get(1)).getSenderUserId());
        assertEquals(code(0).substring(0, 8), ((SentShareOpenedEvent) heard.get(2)).getReceiverUserId());
    }

    @Test
    public void aDeepLinkReachesTheListenerAndTheSessionEventCarriesItOrItsRedaction() throws Exception {
        start();
        Garlador.handleDeepLink(Uri.parse("https://links.example/pursuit/level?_m=ABCDEFGHxyz1&x=1"));
        Garlador.handleDeepLink(Uri.parse("pursuit://level?_m=abc"));
        Garlador.handleDeepLink(Uri.parse("https://other.example/account?token=secret"));
        // The three links give two click events, while the links plus an earlier event that has no
        // url give four url entries.
        TestSupport.waitFor(() -> heard.size() == 2 && events("url").size() == 4);

        LinkClickedEvent clicked = (LinkClickedEvent) heard.get(0);
        assertEquals("ABCDEFGHxyz1", clicked.getReferralCode().toString());
        // The referral parameter is dropped, and the rest of the link is kept relative to the link
        // root.
        assertEquals("/level?x=1", clicked.getUrl().toString());
        assertNull(((LinkClickedEvent) heard.get(1)).getReferralCode());
        // Only a url on the link host is sent whole; for the other links, everything after the
        // host is redacted.
        assertEquals(Arrays.asList(null, "https://links.example/pursuit/level?_m=ABCDEFGHxyz1&x=1",
                "pursuit://level/<REDACTED>", "https://other.example/<REDACTED>"), events("url"));
        // With a custom link host, a link on the default host with no path is the root path.
        assertEquals("/?x=1", Utils.normalizeDeepLink(Uri.parse("https://play.example"), Uri.parse("https://links.example?x=1")).name);
    }

    @Test
    public void debugDataAndUncaughtErrorsBeforeAndAfterStartArePosted() throws Exception {
        Handler before = Utils.createHandlerThread("Test");
        before.post(() -> {
            throw new IllegalStateException("before start");
        });
        // The thread dies from the uncaught exception, so join returns once the exception is
        // handled; the report is kept and posted after start sets the debug uploader.
        before.getLooper().getThread().join(); // reported before the uploader exists
        start();
        Utils.createHandlerThread("Test").post(() -> {
            throw new IllegalStateException("after start");
        });
        Garlador.submitDebugData("hello");
        TestSupport.waitFor(() -> backend.debugReports().toString().contains("\"text\":\"hello\""));
        TestSupport.waitFor(() -> backend.debugReports().toString().contains("\"stacktrace\":\"java.lang.IllegalStateException: before start"));
        TestSupport.waitFor(() -> backend.debugReports().toString().contains("\"stacktrace\":\"java.lang.IllegalStateException: after start"));
    }

    @Test
    public void requestMetricsAreRecordedOnTheOpenAction() throws Exception {
        Garlador.setDebugEnabled(true);
        // The start-up housekeeping uploads any file in the retry directory, taking the file name
        // before the extension as the share id.
        File kept = new File(Utils.getRetryDir(RuntimeEnvironment.getApplication()), "kept1234.gif");
        Files.write(kept.toPath(), "GIF89a".getBytes());
        start();
        TestSupport.waitFor(() -> backend.media("kept1234", "null") != null);
        String path = "path=/gifs?shareId=kept1234&mediaId=null";
        TestSupport.waitFor(() -> {
            Garlador.submitDebugData("metrics"); // until the upload's action is finished
            return backend.debugReports().toString().contains(path);
        });
        String upload = null;
        for (JsonObject report : backend.debugReports()) {
            for (JsonElement line : report.getAsJsonObject("data").getAsJsonArray("callTrace")) {
                upload = line.getAsString().contains(path) ? line.getAsString() : upload;
            }
        }
        // These fields come from the network interceptor and the DNS timer that ShareClient builds
        // its HTTP client with.
        for (String metric : new String[] {"http {", "method=POST", "host=localhost", "serverIp=127.0.0.1",
                "dnsResolveMs=", "requestTimeMs=", "status=200", "requestId="}) {
            assertTrue(upload, upload.contains(metric));
        }
    }
}
