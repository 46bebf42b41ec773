/*
 * Drives recordings through Garlador's public calls on a Robolectric activity, and checks the
 * frames in two ways. onDisk lists the numbered frame files in the recording's directory. captured
 * decodes the frames the recording hands over and turns each one's grey back into the capture that
 * drew it. The captures field is both the capture counter and the grey source, so a frame painted
 * during capture k reads back as k. Each test starts from a reset SDK, a running backend and a
 * started SDK. TestSupport's waits let the recording thread finish each step before the assertions
 * run.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import co.garlador.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Recording through Garlador's hand-overs on a view the test draws: each capture paints the view
 * in the grey of its number, so a frame file tells which capture it holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private Activity activity;
    private View view;
    /**
     * Counts the captures made through capture(n). The view paints grey captures * 20, so the
     * count must rise by exactly one per frame for captured() to map greys back to numbers.
     * Calling Garlador.captureFrame directly leaves it unchanged.
     */
    private int captures;

    @Before
    public void setUp() throws Exception {
        // This comes first because Robolectric keeps static state between tests, and the SDK
        // started below would otherwise reuse the previous test's singletons.
        TestSupport.resetSdk();
        // The backend listens at the host taken from the app's resources, and it is up before
        // Garlador.start runs.
        backend = BackendStandIn.start(context.getString(R.string.garlador_host));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The supplier is read at each draw, so the grey follows captures; during capture 3 the
        // view paints 60, 60, 60.
        view = TestSupport.greyView(activity, () -> captures * 20);
        startSdk();
    }

    @After
    public void tearDown() {
        // Each setUp starts a new backend on the same host, so this one is stopped first.
        backend.stop();
    }

    private void startSdk() {
        // VIEW capture at scale 0.5 turns the 40x20 view into 20x10 frames, which the first test
        // checks.
        Garlador.start(activity, TestSupport.appConfig(TestSupport.CONFIG_JSON), Garlador.CaptureMethod.VIEW, 0.5);
    }

    private static RecordingConfig config(String id, OverflowStrategy strategy, int maxFrames) {
        return new RecordingConfig().id(id).overflowStrategy(strategy).maxFrames(maxFrames);
    }

    /** Captures n frames, far enough apart for the frame rate (10 fps), each awaited. */
    private void capture(int n) throws InterruptedException {
        // captures is raised only after each frame has been taken and awaited, so capture i paints
        // grey i * 20. For example, capture(2) in a fresh test paints 0, then 20, and leaves
        // captures at 2.
        for (int i = 0; i < n; i++, captures++) {
            TestSupport.capture(view, false);
        }
    }

    /** Holds the recording thread until the latch returned is counted down. */
    private static CountDownLatch holdRecordingThread() {
        CountDownLatch gate = new CountDownLatch(1);
        // Posted to the recording manager's handler, the await blocks that thread, so every task
        // posted after it queues until countDown.
        TestSupport.manager().postToHandler(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // It is rethrown unchecked because a Runnable cannot throw InterruptedException.
                throw new IllegalStateException(e);
            }
        });
        return gate;
    }

    private File dir(String id) {
        return Utils.getGarladorSubdirNoCreate(context, id);
    }

    private List<Integer> onDisk(String id) {
        List<Integer> frames = new ArrayList<>();
        // Only all-digit names are frames; the recording state file and anything else in the
        // directory are skipped.
        for (String name : dir(id).list()) {
            if (name.matches("\\d+")) {
                frames.add(Integer.valueOf(name));
            }
        }
        // The names are sorted as numbers, so 10 follows 9 rather than 1.
        Collections.sort(frames);
        return frames;
    }

    /** The capture numbers of the frames the recording hands to preview and encoders. */
    private static List<Integer> captured(String id) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        // getFrames(0) gives the frames in the order the recording hands them on, which can differ
        // from the file order, as the LATEST ring shows.
        for (File frame : TestSupport.manager().findRecording(id).getFrames(0)) {
            // Reads the low byte (blue) of one pixel and divides it by 20. Rounding absorbs JPEG
            // error, so a grey of 59 or 61 still reads as capture 3.
            numbers.add(Math.round((decode(frame).getPixel(1, 1) & 0xff) / 20f));
        }
        return numbers;
    }

    private static Bitmap decode(File frame) throws Exception {
        byte[] jpeg = Files.readAllBytes(frame.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private boolean finished(String id) {
        try {
            // The state file is written on pause or end, and it contains dateFinished once the
            // recording has ended. Until the file exists the read throws, so this returns false
            // and waitFor keeps polling.
            return new String(Files.readAllBytes(Utils.getRecordingStateFile(dir(id)).toPath()), "UTF-8").contains("dateFinished");
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void recordPauseResumeEndAndDelete() throws Exception {
        TestSupport.startRecording(view, config("run", OverflowStrategy.LATEST, 5));
        capture(2);
        // Frames are named by their index in the recording, so two captures give the files 0 and
        // 1.
        assertEquals(Arrays.asList(0, 1), onDisk("run"));
        Bitmap frame = decode(new File(dir("run"), "0"));
        assertEquals(20, frame.getWidth());
        assertEquals(10, frame.getHeight());
        assertEquals(2, Garlador.getRecordingFrameCount("run"));

        Garlador.pauseRecording();
        // The state file appears once the pause has been saved, so the restart below resumes the
        // recording instead of racing the pause.
        TestSupport.waitFor(() -> Utils.getRecordingStateFile(dir("run")).exists());
        // Starting again with the same id resumes the paused recording, so the next capture
        // becomes frame 2 rather than starting over.
        TestSupport.startRecording(view, config("run", OverflowStrategy.LATEST, 5));
        capture(1);
        assertEquals(Arrays.asList(0, 1, 2), captured("run"));

        Garlador.endRecording();
        TestSupport.waitFor(() -> finished("run"));
        assertEquals(3, Garlador.getRecordingFrameCount("run"));

        // A single-frame share makes the shared encoder; a delete waits for it among the others.
        MediaEncoder.getSharedInstance();
        // The count is taken after the shared encoder exists, so the equality below compares the
        // encoder list from before the delete with the list after the directory is gone.
        int encoders = MediaEncoder.getEncoders(context).size();
        Garlador.deleteRecording("run");
        // Deletion runs off the test thread; the directory disappearing marks its end.
        TestSupport.waitFor(() -> !dir("run").exists());
        assertEquals(encoders, MediaEncoder.getEncoders(context).size());
    }

    @Test
    public void completedRecordingsAreDeletedAtTheNextStartUnlessKept() throws Exception {
        TestSupport.startRecording(view, config("a", OverflowStrategy.LATEST, 5));
        capture(1);
        Garlador.endRecording();
        TestSupport.waitFor(() -> finished("a"));

        // With keepCompleted set, starting b leaves a's finished files in place.
        Garlador.setKeepCompleted(true);
        TestSupport.startRecording(view, config("b", OverflowStrategy.LATEST, 5));
        capture(1);
        Garlador.endRecording();
        TestSupport.waitFor(() -> finished("b"));
        assertTrue(new File(dir("a"), "0").exists());

        Garlador.setKeepCompleted(false);
        // With keepCompleted cleared again, starting c removes every completed recording, a as
        // well as b.
        TestSupport.startRecording(view, config("c", OverflowStrategy.LATEST, 5));
        assertFalse(dir("a").exists());
        assertFalse(dir("b").exists());
    }

    @Test
    public void latestKeepsARingOfTheNewestFramesOldestFirst() throws Exception {
        TestSupport.startRecording(view, config("ring", OverflowStrategy.LATEST, 3));
        capture(5);
        // Only three file names exist, because captures 3 and 4 overwrite files 0 and 1.
        assertEquals(Arrays.asList(0, 1, 2), onDisk("ring"));
        // The ring hands its frames over oldest first: the newest three captures, 2, 3 and 4.
        assertEquals(Arrays.asList(2, 3, 4), captured("ring"));
        assertEquals(3, Garlador.getRecordingFrameCount("ring"));
    }

    @Test
    public void timelapseDoublesItsRatePastFourThirdsOfMaxFramesAndPrunes() throws Exception {
        TestSupport.startRecording(view, config("lapse", OverflowStrategy.TIMELAPSE, 3));
        capture(9);
        // Nine captures at a cap of 3 leave the frames at indices 0, 4 and 8, every fourth one,
        // and the file names keep the frame index.
        assertEquals(Arrays.asList(0, 4, 8), onDisk("lapse"));
        assertEquals(Arrays.asList(0, 4, 8), captured("lapse"));

        // The last frame is kept whatever the rate, on the next multiple of it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // captures is still 9 here, so this completed frame paints grey 180 and reads back as 9,
        // while it is filed as index 12, the next multiple of 4 after 8.
        Garlador.captureFrame(view, true);
        TestSupport.waitFor(() -> TestSupport.manager().taskPool.size() == 3);
        assertEquals(Arrays.asList(0, 4, 8, 12), onDisk("lapse"));
        assertEquals(Arrays.asList(0, 4, 8, 9), captured("lapse"));
        // The completed frame is kept beyond maxFrames, which gives four frames.
        assertEquals(4, Garlador.getRecordingFrameCount("lapse"));
    }

    @Test
    public void highlightKeepsTheWindowAroundTheBestScore() throws Exception {
        // 4 frames with the peak at round(0.5 * 3) = 2: two frames before it, one after.
        TestSupport.startRecording(view, config("best", OverflowStrategy.HIGHLIGHT, 4).peakLocation(0.5));
        // Captures 0, 1 and 2 come before the score rises, so capture 2 is the last frame at the
        // old score.
        capture(3);
        Garlador.registerScoreChange(5);
        // These are captures 3 to 9, all taken at the higher score.
        capture(7);
        assertEquals(5, Garlador.getRecordingScore());
        // The kept window is 0 to 3, with the peak on capture 2, the frame just before the score
        // rose.
        assertEquals(Arrays.asList(0, 1, 2, 3), captured("best"));
        // Besides the window, the newest four frames, 6 to 9, also stay on disk.
        assertEquals(Arrays.asList(0, 1, 2, 3, 6, 7, 8, 9), onDisk("best"));

        Garlador.registerScoreChange(-1);
        // The score goes from 5 to 4 to 7, and 7 beats the best so far of 5.
        Garlador.registerScoreChange(3);
        capture(1);
        assertEquals(7, Garlador.getRecordingScore());
        // The window moves to 7 to 10, with the peak on capture 9, the last frame before the new
        // best; the old window's files are gone.
        assertEquals(Arrays.asList(7, 8, 9, 10), onDisk("best"));
        assertEquals(Arrays.asList(7, 8, 9, 10), captured("best"));
    }

    @Test
    public void oneFrameTimelapseFallsBackToLatest() throws Exception {
        TestSupport.startRecording(view, config("one", OverflowStrategy.TIMELAPSE, 1));
        capture(3);
        // With one frame there is nothing to thin out, so the strategy in use is LATEST.
        assertEquals("LATEST", TestSupport.manager().activeRecording.getOverflowStrategy().getName());
        assertEquals(Collections.singletonList(0), onDisk("one"));
        // The single file 0 was overwritten by each capture and holds the last one, capture 2.
        assertEquals(Collections.singletonList(2), captured("one"));
    }

    @Test
    public void capturesBeyondThePoolAreDroppedAndQueuedOnesIgnoredOncePaused() throws Exception {
        TestSupport.startRecording(view, config("busy", OverflowStrategy.LATEST, 10));
        // With the thread held, all four completed captures arrive while the earlier ones are
        // still waiting.
        CountDownLatch gate = holdRecordingThread();
        // Completed frames are taken whatever the frame rate, so only the pool limits them.
        for (int i = 0; i < 4; i++) {
            Garlador.captureFrame(view, true);
        }
        gate.countDown();
        // The pool holds three tasks when idle; the fourth capture found it empty and was dropped,
        // which leaves three frames.
        TestSupport.waitFor(() -> TestSupport.manager().taskPool.size() == 3);
        assertEquals(3, Garlador.getRecordingFrameCount("busy"));

        CountDownLatch pauseGate = holdRecordingThread();
        // This capture queues behind the held thread, and the pause is called before the capture
        // can run.
        Garlador.captureFrame(view, true);
        Garlador.pauseRecording();
        pauseGate.countDown();
        TestSupport.waitFor(() -> Utils.getRecordingStateFile(dir("busy")).exists());
        // The queued capture ran after the pause and added nothing.
        assertEquals(3, Garlador.getRecordingFrameCount("busy"));
    }

    @Test
    public void aCaptureByConfigBeforeTheCaptureIsSetUpFallsBackToAViewCapture() throws Exception {
        // No capture is set up, as is the case before any recording has started.
        RecordingManager.screenCapture = null;
        TestSupport.manager().captureFrame(view, config("early", OverflowStrategy.LATEST, 5), true);
        TestSupport.waitFor(() -> TestSupport.manager().taskPool.size() == 3);
        // The fallback installs a ViewScreenCapture as the manager's shared capture.
        assertTrue(RecordingManager.screenCapture instanceof ViewScreenCapture);
    }

    @Test
    public void aCompletedFrameInTheSameMillisecondKeepsTheFrameRate() throws Exception {
        TestSupport.startRecording(view, config("fast", OverflowStrategy.LATEST, 5));
        // The clock is not advanced, so the two captures land in the same millisecond, and the
        // completed one is still taken.
        Garlador.captureFrame(view, false);
        Garlador.captureFrame(view, true);
        // Waits without moving the clock, so both frames are taken in the same millisecond.
        for (int i = 0; i < 2000 && TestSupport.manager().taskPool.size() < 3; i++) {
            // TestSupport.waitFor idles the main looper for 500 ms each round, which moves the
            // clock; plain sleeps of 10 ms, up to 2000 of them, do not.
            Thread.sleep(10);
        }
        assertEquals(2, Garlador.getRecordingFrameCount("fast"));
        // Two frames were taken, and the frame rate is still 10: the zero gap between them did not
        // change it.
        assertEquals(10, TestSupport.manager().activeRecording.getFrameRate());
    }

    @Test
    public void anUnfinishedRecordingIsRestoredAfterARestartAndGoesOn() throws Exception {
        TestSupport.startRecording(view, config("saved", OverflowStrategy.HIGHLIGHT, 5));
        capture(2);
        Garlador.registerScoreChange(4);
        Garlador.pauseRecording();
        // Waiting for the state file makes sure the recording was saved before the SDK is dropped.
        TestSupport.waitFor(() -> Utils.getRecordingStateFile(dir("saved")).exists());

        // Every singleton is dropped, as a process restart would drop it, so only what was written
        // to disk carries over.
        TestSupport.resetSdk();
        startSdk();
        // Only the id is given; the strategy, the frames and the score come back from the saved
        // state.
        TestSupport.startRecording(view, new RecordingConfig().id("saved"));
        capture(1);
        // These are the two restored frames plus capture 2, because captures still counts from the
        // first run.
        assertEquals(Arrays.asList(0, 1, 2), captured("saved"));
        assertEquals(4, Garlador.getRecordingScore());
    }
}
