package co.garlador.garlador;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.zip.Deflater;

import static org.junit.Assert.fail;

/**
 * What the tests share: an app config made as the game's build makes it, a fresh SDK for each
 * test (Robolectric keeps static state between tests), and waiting for the SDK's threads.
 */
final class TestSupport {
    /**
     * The id, key and app identifier match what the behaviours request in SharingTest sends.
     */
    static final String CONFIG_JSON =
            "{\"secret\":{\"id\":\"test-id\",\"key\":\"test-key\"},\"appIdentifier\":\"pursuit\"}";

    private TestSupport() {
    }

    /** Base64 (NO_WRAP) of the JSON deflated raw with AppConfig's preset dictionary. */
    static String appConfig(String json) {
        // true selects raw deflate with no zlib header or checksum.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        // The dictionary must equal the reader's byte for byte, or the config does not inflate.
        deflater.setDictionary(Utils.toUtf8Bytes("customDomainserverPublicKeyap" + "pIdentifiersecretid\":"));
        deflater.setInput(Utils.toUtf8Bytes(json));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        while (!deflater.finished()) {
            // deflate returns how many bytes it wrote; the loop runs until all input is out.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // NO_WRAP keeps the string on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Drops every singleton and static flag a previous test left behind. */
    static void resetSdk() throws Exception {
        // Each name must match its field, or getDeclaredField throws and setup fails.
        setStatic(Garlador.class, "instance", null);
        setStatic(ServiceLocator.class, "instance", null);
        setStatic(PreferenceStore.class, "instance", null);
        setStatic(MediaEncoder.class, "encoders", null);
        setStatic(MediaEncoder.class, "sharedInstance", null);
        setStatic(SharingManager.class, "lastShareStartMs", 0L);
        SharingManager.resetShareInProgress();
        RecordingManager.screenCapture = null;
        ListenerState.handler.set(null);
        SessionListener.startedActivities.set(0);
        Debugger.setDebugEnabled(false);
        // uploader belongs to the Debugger instance, not the class, so setStatic does not apply.
        Field uploader = Debugger.class.getDeclaredField("uploader");
        uploader.setAccessible(true);
        uploader.set(Debugger.instance, null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A 40x20 view of the game that paints itself in the grey the shade gives at each draw. */
    static View greyView(Context context, IntSupplier shade) {
        View view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // The shade is read at every draw, so a capture after the counter moves paints the
                // new grey.
                int grey = shade.getAsInt();
                canvas.drawRGB(grey, grey, grey);
            }
        };
        // Laid out by hand, the view has a size without a parent.
        view.layout(0, 0, 40, 20);
        return view;
    }

    static RecordingManager manager() {
        return ServiceLocator.getInstance().getRecordingManager();
    }

    /** Starts recording through Garlador; recording starts on the recording thread: waits until it has. */
    static void startRecording(View view, RecordingConfig config) throws InterruptedException {
        Garlador.startRecording(view, config);
        // matches lets a resumed recording with the same id count as started.
        waitFor(() -> manager().recording.get() && manager().activeRecording.matches(config));
    }

    /** Captures a frame through Garlador, far enough after the last for the frame rate, and waits for it. */
    static void capture(View view, boolean completed) throws InterruptedException {
        // 250 ms is more than the 100 ms a frame needs at 10 fps.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        Garlador.captureFrame(view, completed);
        // The pool is back to 3 tasks only once the capture has been processed.
        waitFor(() -> manager().taskPool.size() == 3);
    }

    /** Lets the clock and the SDK's threads run until the condition holds (at most 20 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms give 20 s; each round also runs the main looper for 500 ms, which
        // moves the clock.
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        fail("timed out waiting");
    }
}
