/*
 * Robolectric tests that the SDK writes recordings and shares to disk and preferences and reads
 * them back after a restart. restart() resets the SDK and starts it again, so anything read
 * afterwards must come from the stored files or preferences, never from objects held in memory.
 * Recordings are checked field by field against the values they were saved with, and shares
 * against their ids, flags, dates, URLs and JSON data. Truncated, empty or incomplete stored data
 * is also written, to check which entries are skipped and which are still loaded.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import co.garlador.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Recordings and shares written by one run of the SDK and read back by the next. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private Activity activity;
    private View view;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        backend = BackendStandIn.start(app.getString(R.string.garlador_host));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new View(activity);
        // A 40x20 view; with the crop rect of (0, 2, 40, 18) the stored size becomes 40 by 18 - 2
        // = 16.
        view.layout(0, 0, 40, 20);
        start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void start() {
        Garlador.start(activity, TestSupport.appConfig(TestSupport.CONFIG_JSON), Garlador.CaptureMethod.VIEW, 1.0);
    }

    /** What a new process sees: the files and preferences, none of the objects. */
    private void restart() throws Exception {
        TestSupport.resetSdk();
        start();
    }

    /**
     * Frames are captured without completing the recording, so callers decide whether to pause or
     * end it.
     */
    private void record(RecordingConfig config, int frames) throws InterruptedException {
        TestSupport.startRecording(view, config);
        for (int i = 0; i < frames; i++) {
            TestSupport.capture(view, false);
        }
    }

    private File stateFile(String id) {
        return Utils.getRecordingStateFileForSubdir(app, id);
    }

    private static List<Share> storedShares() {
        List<Share> shares = new ArrayList<>();
        // ArrayList.add always returns true, so the predicate is always false: every share is
        // collected in order and none is removed.
        Garlador.removeShares(share -> !shares.add(share));
        return shares;
    }

    @Test
    public void appConfigGivesTheSecretAndTheAppIdentifier() {
        AppConfig config = AppConfig.parseConfig(TestSupport.appConfig(
                "{\"secret\":{\"id\":\"s-1\",\"key\":\"k-2\"},\"appIdentifier\":\"tower\"}"));
        assertEquals("s-1", config.getSecretId());
        assertEquals("k-2", config.getSecretKey());
        assertEquals("tower", config.getAppIdentifier());
    }

    @Test
    public void aRecordingsStateIsLoadedBackEqualAfterARestart() throws Exception {
        RecordingConfig config = new RecordingConfig().id("run").frameRate(5).playbackFrameRate(7).maxFrames(4)
                .lastFrameDelay(300).peakLocation(0.25).overflowStrategy(OverflowStrategy.HIGHLIGHT)
                .lastFrameOverlayAsset("overlay.png").setCropRect(new Rect(0, 2, 40, 18));
        // Recording twice with the same config continues one recording: two frames, a score change
        // of 5, then a third frame.
        record(config, 2);
        Garlador.registerScoreChange(5);
        record(config, 1);
        Recording saved = TestSupport.manager().activeRecording;
        saved.setMediaId("media-1");
        // The recorded frame rate, 3, is stored apart from the target rate of 5, and the two are
        // checked separately after the restart.
        saved.setRecordedFrameRate(3);
        Garlador.endRecording();
        // Waits for the state file to be written, because the restart discards everything held in
        // memory.
        TestSupport.waitFor(() -> saved.isFinished() && stateFile("run").length() > 0);
        Gson gson = ServiceLocator.getInstance().getJsonDecoder();
        // The overflow strategy is compared by its JSON under the base type, which covers fields
        // that have no getter.
        String strategy = gson.toJson(saved.getOverflowStrategy(), BaseOverflowStrategy.class);

        restart();
        Recording loaded = TestSupport.manager().findRecording("run");
        assertEquals("run", loaded.getId());
        assertEquals(5, loaded.getTargetFrameRate());
        assertEquals(3, loaded.getFrameRate());
        assertEquals(7, loaded.getPlaybackFrameRate());
        assertEquals(4, loaded.getMaxFrames());
        assertEquals(300, loaded.getLastFrameDelay());
        assertEquals(new Rect(0, 2, 40, 18), loaded.getCropRect());
        assertEquals(0.25, loaded.getPeakLocation(), 0);
        assertEquals(strategy, gson.toJson(loaded.getOverflowStrategy(), BaseOverflowStrategy.class));
        assertEquals(5, loaded.getOverflowStrategy().getRecordingScore());
        assertEquals("overlay.png", ((AssetFrameOverlay) loaded.getLastFrameOverlay()).assetPath);
        assertEquals("media-1", loaded.getMediaId());
        assertEquals(40, loaded.getWidth());
        assertEquals(16, loaded.getHeight());
        assertEquals(saved.getDateFinished(), loaded.getDateFinished());
        // The frame count is 2 + 1 = 3, from both parts of the recording.
        assertEquals(3, Garlador.getRecordingFrameCount("run"));
    }

    @Test
    public void onlyFinishedRecordingsAreDeletedWhenTheNextStarts() throws Exception {
        record(new RecordingConfig().id("paused"), 1);
        Garlador.pauseRecording();
        // The paused recording's state must be on disk before the next recording starts.
        TestSupport.waitFor(() -> stateFile("paused").length() > 0);
        record(new RecordingConfig().id("done"), 1);
        Garlador.endRecording();
        TestSupport.waitFor(() -> stateFile("done").length() > 0);
        // A state file cut off in the middle of its JSON, for a recording that was never started.
        Files.write(stateFile("broken").toPath(), "{\"dateFinished\":".getBytes(StandardCharsets.UTF_8));

        // Starting with zero frames is enough to trigger the cleanup of older recordings.
        record(new RecordingConfig().id("next"), 0);
        assertFalse(Utils.getGarladorSubdirNoCreate(app, "done").exists());
        assertNotNull(TestSupport.manager().findRecording("paused"));
        // The state file that does not parse is left in place, not deleted.
        assertTrue(stateFile("broken").exists());
    }

    @Test
    public void aCorruptStateFileLoadsAsNoRecording() throws Exception {
        // A file cut off mid-JSON, one holding only an identifier, and an empty file each load as
        // no recording.
        for (String corrupt : new String[] {"{\"identifier\":\"bad\",\"maxFr", "{\"identifier\":\"bad\"}", ""}) {
            Files.write(stateFile("bad").toPath(), corrupt.getBytes(StandardCharsets.UTF_8));
            assertNull(TestSupport.manager().findRecording("bad"));
        }
        record(new RecordingConfig().id("bad").maxFrames(2), 0);
        // The new recording takes maxFrames from its config, not from the broken file.
        assertEquals(2, TestSupport.manager().activeRecording.getMaxFrames());
    }

    @Test
    public void sharesAreStoredAndLoadedBackAfterARestart() throws Exception {
        String data = "{\"level\":3,\"name\":\"cave\",\"tags\":[\"a\",\"b\"],\"boss\":{\"hp\":2.5}}";
        Share linked = new ShareConfig().dataAsJson(data).url(Uri.parse("https://x.example/play%2Fnow?lvl=3&name=a%26b#top"))
                .createShare(new ReferralCode("USER0001", "abc"));
        linked.setBaseUrlFromUri(Uri.parse("https://links.example/g"));
        linked.setMediaId("m-1");
        linked.markGifFallback();
        linked.setSubmitted(true);
        linked.setCreatedAt(new Date(1000));
        linked.setUpdatedAt(new Date(2000));
        SharingManager sharing = ServiceLocator.getInstance().getSharingManager();
        sharing.storeShare(linked);
        // A share with a null user id and no flags, media or URL.
        sharing.storeShare(new ShareConfig().createShare(new ReferralCode(null, "xyz")));

        restart();
        List<Share> shares = storedShares();
        assertEquals(2, shares.size());
        // After the restart the plain share comes first in the loaded list.
        Share plain = shares.get(0);
        assertEquals("xyz", plain.getReferralCode().getShareId());
        // The null user id is read back as an empty string.
        assertEquals("", plain.getReferralCode().getUserId());
        assertFalse(plain.isSubmitted() || plain.isGifFallback());
        assertNull(plain.getMediaId());
        Share share = shares.get(1);
        assertEquals("USER0001", share.getReferralCode().getUserId());
        assertEquals("abc", share.getReferralCode().getShareId());
        // The test expects this submitted share to load in the SENT state.
        assertEquals(ShareState.SENT, share.getState());
        assertEquals(new Date(1000), share.getCreatedAt());
        assertEquals(new Date(2000), share.getUpdatedAt());
        assertTrue(share.isSubmitted() && share.isGifFallback());
        assertEquals("m-1", share.getMediaId());
        // The stored base URL keeps its host and path but not its scheme.
        assertEquals("links.example/g", share.getBaseUrl());
        assertEquals("/play%2Fnow?lvl=3&name=a%26b#top", share.getUrl().toString());
        // buildUrl adds the _m parameter (user id followed by share id) after the existing query,
        // keeps the fragment last, and keeps the escaped characters as they were.
        assertEquals("https://links.example/g/play%2Fnow?lvl=3&name=a%26b&_m=USER0001abc#top",
                share.buildUrl("links.example", "/g").toString());
        // Compared as parsed JSON trees, so key order and spacing do not matter.
        assertEquals(JsonParser.parseString(data), JsonParser.parseString(share.getDataAsJson()));
    }

    @Test
    public void malformedStoredSharesAreSkippedAndAnUnparseableOrNullDateKeepsTheShare() throws Exception {
        // Five raw entries are written under the preference key the SDK reads shares from.
        ServiceLocator.getInstance().getPreferences().edit().putStringSet("garlador-shares", new HashSet<>(Arrays.asList(
                "{\"shareId\":\"good\",\"createdAt\":\"2024-01-31T12:00:00.000Z\"}",
                "{\"shareId\":\"cut\",\"crea",
                "{\"url\":\"/no-ids\",\"isSubmitted\":true}",
                "{\"shareId\":\"late\",\"createdAt\":\"yesterday\"}",
                "{\"shareId\":\"nulls\",\"createdAt\":null,\"updatedAt\":null}"))).commit();

        Map<String, Date> created = new HashMap<>();
        for (Share share : storedShares()) {
            created.put(share.getReferralShareId(), share.getCreatedAt());
        }
        // The truncated entry and the entry with no share id are dropped; an unparseable date or
        // null dates still keep the share.
        assertEquals(new HashSet<>(Arrays.asList("good", "late", "nulls")), created.keySet());
        // The ISO timestamp parses to this exact epoch millisecond value.
        assertEquals(new Date(1706702400000L), created.get("good"));
        // An unparseable or null date still leaves a non-null creation date.
        assertNotNull(created.get("late"));
        assertNotNull(created.get("nulls"));
    }

    @Test
    public void theNullThatTheUriAndDateAdaptersWriteIsReadBackAsNull() {
        Gson gson = ServiceLocator.getInstance().getJsonDecoder();
        // Null is written through the SDK's Gson adapters and read back as null.
        assertNull(gson.fromJson(gson.toJson(null, Uri.class), Uri.class));
        assertNull(gson.fromJson(gson.toJson(null, Date.class), Date.class));
    }
}
