/*
 * Checks sharing end to end against the backend. install registers share targets in the shadow
 * package manager, start waits for the session event, and record makes a recording. Each share's
 * chooser is read back from the intent the activity started. targets unpacks that chooser into its
 * targeted intents, packages turns them into a string such as "com.a.sms com.b.sms", and choose
 * replays ShareActivity with the user's pick and the chooser's result. A share within 2 s of the
 * previous one is ignored, so several tests advance the shadow clock by 2 s before the next share.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import co.garlador.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing as the game does it, to targets installed as package p, activity p.Send; the test plays the chooser. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * The share link that the share texts are checked against.
     */
    private static final String LINK = "https://links.example/pursuit";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private Activity activity;
    private final View view = new View(app);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        backend = BackendStandIn.start(app.getString(R.string.garlador_host));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is laid out 40x20 so that frames captured from it have a size.
        view.layout(0, 0, 40, 20);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void install(String... packages) throws Exception {
        for (String pkg : packages) {
            ComponentName component = new ComponentName(pkg, pkg + ".Send");
            // Each package gets an activity p.Send that answers ACTION_SEND for any type, which is
            // what makes it a share target here.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_SEND, "*/*"));
        }
    }

    /** By its session-started event the SDK has its share targets and behaviours. */
    private void start() throws Exception {
        // The count is taken before start, so the wait ends on the new session-started event
        // rather than on events from an earlier start in the same test.
        int before = backend.events().size();
        // Scale 1.0 keeps the captured frames at the view's full 40x20.
        Garlador.start(activity, TestSupport.appConfig(TestSupport.CONFIG_JSON), Garlador.CaptureMethod.VIEW, 1.0);
        TestSupport.waitFor(() -> backend.events().size() > before);
    }

    private void record(String id, int frames) throws Exception {
        TestSupport.startRecording(view, new RecordingConfig().id(id));
        for (int i = 1; i <= frames; i++) {
            TestSupport.capture(view, false);
        }
        // endRecording is not waited on here.
        Garlador.endRecording();
    }

    private Intent started() throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only write into an
        // effectively final holder.
        TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The chooser's targeted intents in the order shown (its main intent comes last). */
    private static List<Intent> targets(Intent started) {
        // The started intent wraps the chooser. Its initial intents come first, and EXTRA_INTENT,
        // the chooser's main intent, is appended last to keep the shown order.
        Intent chooser = started.getParcelableExtra("EXTRA_SHARE_INTENT");
        List<Intent> targets = new ArrayList<>();
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.add((Intent) initial);
        }
        targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        return targets;
    }

    private static String packages(Intent started) {
        // The names are joined with spaces, for example "com.a.sms com.b.sms com.d.sms", so one
        // assertEquals checks both which targets appear and their order.
        return targets(started).stream().map(target -> target.getComponent().getPackageName()).collect(Collectors.joining(" "));
    }

    /** Runs ShareActivity: the user picks chosen (or nothing), the chooser returns result. */
    private static void choose(Intent started, String chosen, int result) throws Exception {
        // ShareActivity is started with the intent the SDK produced, and it starts the chooser in
        // turn.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        Intent chooser = shadowOf(shareActivity).getNextStartedActivity();
        if (chosen != null) {
            // Sending an EXTRA_CHOSEN_COMPONENT to the chooser's result IntentSender plays the
            // system's report of the user's pick.
            IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
            sender.sendIntent(shareActivity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                    new ComponentName(chosen, chosen + ".Send")), null, null);
            // This delivers the resulting broadcast before the chooser's result comes back.
            ShadowLooper.idleMainLooper();
        }
        // The result reaches ShareActivity the way a finished chooser would return it.
        shadowOf(shareActivity).receiveResult(chooser, result, null);
    }

    @Test
    public void shareAndShareByMailStartAChooserOfTargetedIntentsForTheStoredShare() throws Exception {
        // Of the three targets, a plain share shows only the sms one, and a share by mail shows
        // only the mail one.
        install("com.example.sms", "com.example.mail", "com.example.notes");
        start();
        record("level", 3);

        Garlador.share(activity, new ShareConfig().recordingId("level").message("Beat this"));
        Garlador.share(activity, new ShareConfig());
        Intent started = started();
        assertEquals("com.example.sms", packages(started));
        Intent sms = targets(started).get(0);
        assertEquals(new ComponentName("com.example.sms", "com.example.sms.Send"), sms.getComponent());
        // The message and the link are joined by a newline in the plain text. In the HTML text
        // they are joined by <br /> and an anchor, whose visible text drops the scheme.
        assertEquals("Beat this\n" + LINK, sms.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Beat this<br /><a href=\"" + LINK + "\">links.example/pursuit</a>",
                sms.getStringExtra(Intent.EXTRA_HTML_TEXT));
        String shareId = started.getStringExtra("EXTRA_SHARE_ID");
        // Waits until the share is stored locally and its media has been uploaded under its
        // mediaId.
        TestSupport.waitFor(() -> Garlador.getShares(null, share -> true).size() == 1
                && backend.media(shareId, backend.shares().get(0).get("mediaId").getAsString()) != null);
        assertNull(shadowOf(activity).getNextStartedActivity()); // the second share, within 2 s, was ignored
        JsonObject stored = backend.shares().get(0);
        // The first four bytes, GIF8, show that the three-frame recording was uploaded as a GIF.
        assertEquals("GIF8", new String(backend.media(shareId, stored.get("mediaId").getAsString()), 0, 4, "ISO-8859-1"));
        // The stream handed to the target points at the same media, named Garlador.gif under its
        // mediaId.
        assertTrue(sms.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(stored.get("mediaId").getAsString() + "/Garlador.gif"));

        // Two seconds later, the next share is no longer ignored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // No recording named none exists, so the share falls back to the star drawable, which is
        // sent as a PNG and stored with gifState fallback.
        Garlador.shareByMail(activity, new ShareConfig().recordingId("none").fallbackImage(android.R.drawable.star_on));
        started = started();
        // In the mail text, the link gains ?_m= followed by the first 8 characters of the stored
        // share's id and then the new share's id.
        assertEquals("com.example.mail", packages(started));
        // the user has an id now, so the link carries the referral code
        assertTrue(targets(started).get(0).getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "\n" + LINK + "?_m=" + stored.get("id").getAsString().substring(0, 8) + started.getStringExtra("EXTRA_SHARE_ID")));
        assertEquals("image/png", targets(started).get(0).getType());
        // This is stored as the second share on the backend.
        TestSupport.waitFor(() -> backend.shares().size() == 2);
        assertEquals("fallback", backend.shares().get(1).get("gifState").getAsString());
    }

    @Test
    public void theChosenTargetIsRecordedAndTheListenerHearsHowTheShareEnded() throws Exception {
        install("com.example.sms");
        start();
        List<String> heard = new ArrayList<>();
        // Each share's end reaches exactly one callback, so heard grows by one per round.
        Garlador.setEventListener(new EventListener() {
            @Override public void shareCompleted() { heard.add("completed"); }
            @Override public void sharePossiblyCompleted() { heard.add("possibly"); }
            @Override public void shareDismissed() { heard.add("dismissed"); }
        });
        List<String> selected = new ArrayList<>();
        // Records the share id that each selection broadcast carries.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { selected.add(intent.getStringExtra("EXTRA_SHARE_ID")); }
        }, new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        List<String> shared = new ArrayList<>();
        // The rounds go as follows. Round 1: sms is picked and the result is OK, which gives
        // completed. Round 2: sms is picked and the result is cancelled, which gives possibly.
        // Round 3: nothing is picked and the result is cancelled, which gives dismissed.
        String[] chosen = {"com.example.sms", "com.example.sms", null};
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_CANCELED};
        for (int i = 0; i < 3; i++) {
            int n = i + 1;
            Garlador.share(activity, new ShareConfig());
            Intent started = started();
            shared.add(started.getStringExtra("EXTRA_SHARE_ID"));
            choose(started, chosen[i], results[i]);
            // Waits for this round's callback before the next share starts.
            TestSupport.waitFor(() -> heard.size() == n);
        }
        assertEquals(Arrays.asList("completed", "possibly", "dismissed"), heard);
        // Only rounds 1 and 2 picked a target, so there are two broadcasts, each with its own
        // round's share id.
        assertEquals(shared.subList(0, 2), selected); // each selection tells of its own share

        // Six events: session-started, plus five from the three rounds.
        TestSupport.waitFor(() -> backend.events().size() == 6);
        String sms = " com.example.sms/com.example.sms.Send";
        // Each event is written as its type, plus its channel (package/activity) when it has one,
        // and the whole sequence is compared as one string.
        assertEquals("session-started" + (" share-channel-selected" + sms) + " share-ended" + sms + (" share-channel-selected" + sms)
                + " share-started" + sms + " share-fallback", backend.events().stream().map(event -> event.get("type").getAsString()
                + (event.has("channel") ? " " + event.get("channel").getAsString() : "")).collect(Collectors.joining(" ")));
    }

    @Test
    public void getSharesReturnsTheLatest25SubmittedSharesAndRemoveSharesDropsTheAccepted() throws Exception {
        start();
        // This default data is merged into each share: index 0 below carries game=pursuit, though
        // its own data holds only n.
        Garlador.setShareConfig(new ShareConfig().dataAsJson("{\"game\":\"pursuit\"}"));
        for (int i = 0; i < 26; i++) {
            int submitted = i + 1;
            // Each share's data holds its index n as a string, from 0 to 25.
            Garlador.share(activity, new ShareConfig().dataAsJson("{\"n\":\"" + i + "\"}"));
            // a filter accepting nothing sees each submitted share, syncs none
            TestSupport.waitFor(() -> {
                int[] count = {0};
                // The filter always returns false (0 < 0 the first time, then larger counts),
                // while it counts how many shares it is shown.
                Garlador.getShares(null, share -> count[0]++ < 0);
                return count[0] == submitted;
            });
            // Two seconds pass between shares so that none of them is ignored.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        }

        List<List<Share>> synced = Collections.synchronizedList(new ArrayList<>());
        // With a null filter, at most 25 shares come back. The list ends with n=1, so n=0, the
        // first one submitted, is the one left out.
        List<Share> shares = Garlador.getShares(synced::add, null);
        assertEquals(25, shares.size());
        assertEquals("1", shares.get(24).getData().get("n"));
        assertEquals("pursuit", shares.get(0).getData().get("game"));
        // The sync callback runs off the test thread and gets the same shares, compared through
        // toString.
        TestSupport.waitFor(() -> !synced.isEmpty());
        assertEquals(shares.toString(), synced.get(0).toString());
        // A filter that accepts everything sees all 26 stored shares, without the cap, and starts
        // a second sync.
        assertEquals(26, Garlador.getShares(synced::add, share -> true).size());
        TestSupport.waitFor(() -> synced.size() == 2); // the sync saves the shares again: let it end first

        // Removes the even n (0, 2, ... 24), thirteen shares in all, and keeps the thirteen odd
        // ones from 1 to 25.
        Garlador.removeShares(share -> Integer.parseInt((String) share.getData().get("n")) % 2 == 0);
        List<Share> left = Garlador.getShares(null, share -> true);
        assertEquals(13, left.size());
        assertEquals("1", left.get(12).getData().get("n"));
    }

    @Test
    public void serverBehavioursPickEachTargetsMediaByItsFlagsAndDropTargetsScoredZero() throws Exception {
        install("com.a.sms", "com.b.sms", "com.c.sms", "com.d.sms");
        // the server's behaviours for a link to an image: a no media, b image in a new task, c removed
        String behaviors = "[{'strategy':'LINK_IMAGE','behaviors':{'com.a.sms/com.a.sms.Send':2,"
                + "'com.b.sms/com.b.sms.Send':5,'com.c.sms/com.c.sms.Send':0}}]";
        // The behaviours are put straight to the backend before start, authorised with the app
        // identifier and with the id and key from CONFIG_JSON, so the SDK has them by its session
        // event.
        assertTrue(new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(app.getString(R.string.garlador_host) + "/behaviors")
                .header("X-App-Identifier", "pursuit").header("Authorization", okhttp3.Credentials.basic("test-id", "test-key"))
                .put(okhttp3.RequestBody.create(null, behaviors.replace('\'', '"'))).build()).execute().isSuccessful());
        start();
        // A single frame makes a still.
        record("still", 1);

        Garlador.share(activity, new ShareConfig().recordingId("still"));
        Intent started = started();
        // c, scored 0, is dropped, while d, which is absent from the behaviours, stays, after a
        // and b.
        assertEquals("com.a.sms com.b.sms com.d.sms", packages(started));
        List<Intent> targets = targets(started);
        // a gets the link as text/plain, with no stream.
        assertNull(targets.get(0).getParcelableExtra(Intent.EXTRA_STREAM));
        // a still is shared as its PNG
        assertEquals("text/plain image/png image/png", targets.stream().map(Intent::getType).collect(Collectors.joining(" ")));
        // Only b carries FLAG_ACTIVITY_NEW_TASK; d, which has no behaviour of its own, does not.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, targets.get(1).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(0, targets.get(2).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void byMailWithoutMailTargetsAllTargetsShowRankedByFrecencyAcrossRestartsUntilRemoved() throws Exception {
        // Neither package is a mail target, so a share by mail shows both of them.
        install("com.a.notes", "com.b.chat");
        start();
        Garlador.shareByMail(activity, new ShareConfig());
        Intent started = started();
        assertEquals("com.a.notes com.b.chat", packages(started));
        // Picking chat raises its rank, so it is listed first on the next share.
        choose(started, "com.b.chat", Activity.RESULT_OK);
        // Three events: the session's own, and two from this share, so the pick is recorded before
        // the next share starts.
        TestSupport.waitFor(() -> backend.events().size() == 3);
        Garlador.shareByMail(activity, new ShareConfig());
        assertEquals("com.b.chat com.a.notes", packages(started()));

        // The ranking survives a reset of the SDK, so it is read back from storage.
        TestSupport.resetSdk();
        start();
        Garlador.shareByMail(activity, new ShareConfig());
        assertEquals("com.b.chat com.a.notes", packages(started()));

        shadowOf(app.getPackageManager()).removePackage("com.b.chat");
        // The removal broadcast lets the SDK drop chat, and idling the looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.b.chat", null)));
        ShadowLooper.idleMainLooper();
        // This moves past the 2 s gap since the last share.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Garlador.shareByMail(activity, new ShareConfig());
        assertEquals("com.a.notes", packages(started()));
    }
}
