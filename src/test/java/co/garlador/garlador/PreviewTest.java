/*
 * Robolectric tests of recording previews: PreviewData gives the recorded frames as files with
 * their delays, and GifImageView plays them on screen. A recording is made by setting the shade
 * the grey view paints before each capture, and frames are checked by colour at fixed points
 * within a tolerance, because frames are stored lossily. Preview tests wait on the loader's latch
 * before reading frames. View tests steer playback with the main looper clock and wait for the
 * loader thread's decoded frame before moving the clock, so each step shows a known frame. The
 * tests cover the last-frame overlay and delay, repeat on and off, empty recordings, focus changes
 * and destroy.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import co.garlador.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Previews of recordings the SDK made of a view that paints one grey shade per frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {
    private BackendStandIn backend;
    private Activity activity;
    private View view;
    /**
     * Read by the grey view whenever it draws, so it must be set before each capture.
     */
    private int shade;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        backend = BackendStandIn.start(RuntimeEnvironment.getApplication().getString(R.string.garlador_host));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = TestSupport.greyView(activity, () -> shade);
        Garlador.start(activity, TestSupport.appConfig(TestSupport.CONFIG_JSON), Garlador.CaptureMethod.VIEW, 1.0);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Records one frame of each shade (the last one completes the recording) and ends it. */
    private void record(RecordingConfig config, int... shades) throws InterruptedException {
        TestSupport.startRecording(view, config);
        for (int i = 0; i < shades.length; i++) {
            shade = shades[i];
            TestSupport.capture(view, i == shades.length - 1);
        }
        Garlador.endRecording();
    }

    /** A loaded preview of the recording: the loader has handled the last frame. */
    private static PreviewData preview(String id) throws InterruptedException {
        PreviewData preview = Garlador.previewRecording(id);
        // Fails the test if loading takes longer than ten seconds.
        assertTrue(preview.loadedLatch.await(10, TimeUnit.SECONDS));
        return preview;
    }

    /** The 2x1 PNG overlay: an opaque red pixel, then a transparent one. */
    private int overlayDrawable() {
        // getIdentifier returns 0 when no drawable has this name.
        return activity.getResources().getIdentifier("overlay", "drawable", activity.getPackageName());
    }

    private static int grey(int shade) {
        return Color.rgb(shade, shade, shade);
    }

    /** Compares the colours of the frame's left and right edges (frames are JPEG, so roughly). */
    private static void assertFrame(PreviewFrame frame, int delayMs, int left, int right) {
        assertEquals(delayMs, frame.delayMs);
        Bitmap bitmap = BitmapFactory.decodeFile(frame.path);
        // Pixels two in from each edge, at mid-height, so the two halves of the 2x1 overlay can be
        // told apart.
        assertColor(left, bitmap, 2);
        assertColor(right, bitmap, bitmap.getWidth() - 3);
    }

    private static void assertColor(int expected, Bitmap bitmap, int x) {
        int actual = bitmap.getPixel(x, bitmap.getHeight() / 2);
        // Shifts of 0, 8 and 16 compare blue, green and red, each within 12; alpha is not
        // compared.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 12);
        }
    }

    private static void assertShown(GifImageView gif, int shade) {
        assertColor(grey(shade), ((BitmapDrawable) gif.getDrawable()).getBitmap(), 5);
    }

    /** Waits (without moving the clock) until the view's loader has decoded the next frame. */
    private static void awaitDecoded(GifImageView gif) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, while the main looper clock stays
        // still.
        for (int i = 0; i < 500; i++) {
            // pendingDrawable is read under the view's frameLock.
            synchronized (gif.frameLock) {
                if (gif.pendingDrawable != null) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no frame decoded");
    }

    @Test
    public void previewGivesTheFramesInOrderTheLastOverlaidAndHeldThenStartsOver() throws Exception {
        record(new RecordingConfig().id("run").playbackFrameRate(10).lastFrameDelay(700)
                .lastFrameOverlay(overlayDrawable()), 40, 120, 200);

        PreviewData preview = preview("run");
        assertEquals(3, preview.getNumberOfFrames());
        // A playback rate of 10 frames per second gives 1000 / 10 = 100 ms per frame.
        assertFrame(preview.getNextFrame(), 100, grey(40), grey(40));
        assertFrame(preview.getNextFrame(), 100, grey(120), grey(120));
        PreviewFrame last = preview.getNextFrame();
        // The overlay is drawn over the frame: red where it is opaque, the frame where it is clear.
        assertFrame(last, 700, Color.RED, grey(200));
        // A fourth call wraps back to the first frame.
        assertFrame(preview.getNextFrame(), 100, grey(40), grey(40));
        // The recorded frame itself is left as it was.
        assertColor(grey(200), BitmapFactory.decodeFile(new File(new File(last.path).getParent(), "2").getPath()), 2);

        // An id with no recording gives no preview at all.
        assertNull(Garlador.previewRecording("never-recorded"));
    }

    @Test
    public void previewViewShowsEachFrameInTurnStopsResumesOnFocusAndIsDestroyed() throws Exception {
        record(new RecordingConfig().id("run").playbackFrameRate(10).lastFrameDelay(700), 40, 120, 200);
        GifImageView gif = Garlador.createPreviewView(activity, Garlador.previewRecording("run"));

        // Before start the view shows the first frame and does not play.
        TestSupport.waitFor(() -> gif.getDrawable() != null);
        assertShown(gif, 40);
        assertFalse(gif.isRunning());
        awaitDecoded(gif);
        gif.start();
        // Running the looper's due tasks moves playback to the next, already decoded frame.
        ShadowLooper.idleMainLooper();
        assertShown(gif, 120);
        awaitDecoded(gif);
        // The second frame is held for 100 ms before the third is shown.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertShown(gif, 200);
        awaitDecoded(gif);

        gif.onWindowFocusChanged(false);
        assertFalse(gif.isRunning());
        // While focus is lost, two seconds pass and the frame does not change.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertShown(gif, 200);

        gif.onWindowFocusChanged(true);
        assertTrue(gif.isRunning());
        ShadowLooper.idleMainLooper();
        // Regaining focus resumes playback, which wraps from the last frame back to the first.
        assertShown(gif, 40);

        // Focus lost and regained within a frame's delay: one playback loop goes on, none doubled.
        awaitDecoded(gif);
        gif.onWindowFocusChanged(false);
        gif.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertShown(gif, 120);
        awaitDecoded(gif);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        CountDownLatch decoded = new CountDownLatch(1);
        // The latch counts down only when the posted task runs on the loader thread, so the test
        // knows that thread has handled its queue up to that point.
        gif.postToFrameLoader(decoded::countDown);
        assertTrue(decoded.await(5, TimeUnit.SECONDS));
        // 700 ms is the last frame's delay, after which playback wraps once to shade 40.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertShown(gif, 40);

        Bitmap shown = ((BitmapDrawable) gif.getDrawable()).getBitmap();
        gif.destroy();
        assertFalse(gif.isRunning());
        // destroy ends the loader thread; the join gives it up to five seconds to exit.
        gif.frameLoader.getLooper().getThread().join(5000);
        assertFalse(gif.frameLoader.getLooper().getThread().isAlive());
        // The bitmap on screen at destroy is recycled.
        assertTrue(shown.isRecycled());
    }

    @Test
    public void anOverlayThatCannotBeReadLeavesTheLastFrameAsItWas() throws Exception {
        // A resource that is not an image does not decode; a missing asset does not open.
        record(new RecordingConfig().id("xml").lastFrameDelay(700).lastFrameOverlay(R.xml.garlador_paths), 40, 200);
        PreviewData preview = preview("xml");
        preview.getNextFrame();
        // The last frame keeps its 700 ms delay but shows plain grey 200 on both edges.
        assertFrame(preview.getNextFrame(), 700, grey(200), grey(200));

        RecordingConfig asset = new RecordingConfig().id("asset").lastFrameDelay(700).lastFrameOverlayAsset("missing.png");
        assertEquals(0, asset.getLastFrameOverlay()); // no drawable set
        record(asset, 40, 200);
        preview = preview("asset");
        preview.getNextFrame();
        assertFrame(preview.getNextFrame(), 700, grey(200), grey(200));
    }

    @Test
    public void withRepeatOffThePreviewEndsAfterTheLastFrame() throws Exception {
        record(new RecordingConfig().id("once"), 40, 120, 200);
        PreviewData preview = preview("once");
        // With repeat off, the three frames are given once and the fourth call returns null
        // instead of wrapping.
        preview.setRepeat(false);
        assertNotNull(preview.getNextFrame());
        assertNotNull(preview.getNextFrame());
        assertNotNull(preview.getNextFrame());
        assertNull(preview.getNextFrame());

        GifImageView gif = Garlador.createPreviewView(activity, Garlador.previewRecording("once"));
        gif.setRepeat(false);
        TestSupport.waitFor(() -> gif.getDrawable() != null);
        gif.start();
        assertTrue(gif.isRunning());
        // The view stops by itself after its last frame.
        TestSupport.waitFor(() -> !gif.isRunning());
        gif.destroy();

        // A single frame is given once too.
        record(new RecordingConfig().id("still"), 40);
        preview = preview("still");
        preview.setRepeat(false);
        assertNotNull(preview.getNextFrame());
        assertNull(preview.getNextFrame());
    }

    @Test
    public void aRecordingWithNoFramesGivesAnEmptyPreviewThatDoesNotPlay() throws Exception {
        // No shades are passed, so no frame is captured and the recording is ended with none.
        record(new RecordingConfig().id("empty").lastFrameOverlay(overlayDrawable()));
        PreviewData preview = preview("empty");
        assertEquals(0, preview.getNumberOfFrames());
        assertNull(preview.getNextFrame());

        GifImageView gif = Garlador.createPreviewView(activity, preview);
        gif.start();
        // Starting a preview view with no frames leaves it not running.
        assertFalse(gif.isRunning());
        gif.destroy();
    }
}
