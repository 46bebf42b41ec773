/*
 * Runs the SDK and the engine plug-in end to end under Robolectric, taking the game's part. A test
 * activity draws a ball whose position follows a tick counter. The single test records ten frames,
 * previews and shares the recording, then calls the plug-in's device queries and the file backup,
 * and prints each answer. Much of the SDK's work finishes on other threads, so the test polls with
 * waitFor, which moves the clock and drains the main looper between tries. The backend is started
 * before the first SDK call and stopped at the end.
 */
package com.JALLEVEL.pursuit.example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import com.JALLEVEL.pursuit.NativeUtilities.GoogleBackup;
import com.JALLEVEL.pursuit.NativeUtilities.NativeUtilities;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.Deflater;

import co.garlador.backend.BackendStandIn;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.PreviewData;
import co.garlador.garlador.R;
import co.garlador.garlador.RecordingConfig;
import co.garlador.garlador.ShareConfig;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: Robolectric is the host here, and this class does the host's part (the game and
 * its engine): it plays the game, starts the backend stand-in, then calls the SDK and the
 * engine plug-in as the game does and prints what each call returned.
 * Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample {
    /** The game: one View that draws a ball moving across the screen. */
    public static class GameActivity extends Activity {
        /**
         * Set in onCreate. The test writes its tick before each capture and passes it to the
         * recorder as the view to capture.
         */
        GameView view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            view = new GameView(this);
            setContentView(view);
        }
    }

    /**
     * One frame of the game, drawn from tick alone, so the test controls exactly what each capture
     * shows.
     */
    static class GameView extends View {
        private final Paint paint = new Paint();
        int tick;

        GameView(Context context) {
            super(context);
            paint.setColor(Color.YELLOW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fills the whole canvas first, so a capture shows only the ball's current position
            // and no earlier ones.
            canvas.drawColor(Color.rgb(20, 30, 60));
            // The ball moves 25 px per tick, is centred vertically and has a radius of 24. Tick 0
            // puts its centre at x=30 and tick 9 at x=30+9*25=255.
            canvas.drawCircle(30 + tick * 25, getHeight() / 2f, 24, paint);
        }
    }

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started on the host named by the garlador_host string resource, before any SDK call that
        // posts to it.
        BackendStandIn backend = BackendStandIn.start(app.getString(R.string.garlador_host));
        // setup() takes the activity through create, start and resume, so game.view exists and is
        // attached when used below.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Sets the engine's current activity to the game, as the engine itself would, before the
        // SDK and plug-in are used.
        UnityPlayer.currentActivity = game;
        // Puts one signature on the package info in the shadow package manager; GetSignatures
        // reports it later.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};

        // The config string is the encoded JSON from appConfig, and frames are captured from the
        // view.
        Garlador.start(game, appConfig("{\"secret\":{\"id\":\"pursuit-id\",\"key\":\"pursuit-key\"},\"appIdentifier\":\"pursuit\"}"),
                Garlador.CaptureMethod.VIEW, 0.5);
        print("Garlador.start", Garlador.getInstance() != null);

        // Allows at most 30 frames and holds the last one for 1000 ms. Only 10 frames are captured
        // below, so the cap is not reached.
        Garlador.startRecording(game.view, new RecordingConfig().id("level-1").maxFrames(30).lastFrameDelay(1000));
        for (int frame = 0; frame < 10; frame++) {
            game.view.tick = frame;
            // SystemClock.sleep advances Robolectric's clock by 100 ms per frame, and Thread.sleep
            // gives the SDK's threads real time to take the capture.
            SystemClock.sleep(100);
            Garlador.captureFrame(game.view, frame == 9);
            Thread.sleep(100);
        }
        Garlador.endRecording();
        print("Garlador.getRecordingFrameCount", Garlador.getRecordingFrameCount("level-1"));

        PreviewData preview = Garlador.previewRecording("level-1");
        StringBuilder delays = new StringBuilder();
        // Playback starts while the preview loads; the second pass plays the loaded preview.
        for (int i = 0; i < 2 * preview.getNumberOfFrames(); i++) {
            int delay = preview.getNextFrame().delayMs;
            // Reads twice the frame count and keeps only the second half. With 10 frames, i runs
            // from 0 to 19 and only the delays for i from 10 to 19 are printed.
            if (i >= preview.getNumberOfFrames()) {
                delays.append(delay).append(' ');
            }
        }
        print("Garlador.previewRecording (frame delays of a pass, ms)", delays);

        Garlador.share(game, new ShareConfig().recordingId("level-1").message("Catch me if you can!"));
        // The chooser is started asynchronously, so the shadow activity is polled until a started
        // intent appears.
        Intent chooser = waitFor(() -> shadowOf(game).getNextStartedActivity());
        // The intent the user picks from travels inside the chooser under the EXTRA_SHARE_INTENT
        // key.
        print("Garlador.share (chooser)", chooser.getParcelableExtra("EXTRA_SHARE_INTENT"));
        // An empty list is mapped to null, so waitFor keeps polling until the backend has received
        // at least one share.
        print("backend: shares submitted", waitFor(() -> backend.shares().isEmpty() ? null : backend.shares()));

        NativeUtilities plugin = NativeUtilities.GetInstance();
        print("GetBundleVersion", plugin.GetBundleVersion());
        print("GetVersionInfo", plugin.GetVersionInfo());
        print("GetDeviceLanguage", plugin.GetDeviceLanguage());
        print("GetInstallerName", plugin.GetInstallerName());
        print("GetSignatures", Arrays.toString(plugin.GetSignatures()).trim());
        print("IsTraceAttached", plugin.IsTraceAttached());
        print("IsTouchInputSupported", plugin.IsTouchInputSupported());
        print("IsTelevisionDevice", plugin.IsTelevisionDevice());
        print("GetDeviceAPILevel", plugin.GetDeviceAPILevel());
        plugin.RequestAdvertisingIdentifier();
        // The identifier arrives only after the request above. An empty string means not yet, so
        // it is mapped to null to keep waitFor polling.
        print("GetAdvertisingIdentifier", waitFor(() -> plugin.GetAdvertisingIdentifier().isEmpty() ? null : plugin.GetAdvertisingIdentifier()));
        print("SendAppToBackground", plugin.SendAppToBackground());

        File save = new File(app.getFilesDir(), "Default/save.dat");
        // Creates the Default folder under the files dir; the FileWriter below would fail without
        // it.
        save.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(save)) {
            writer.write("level=1");
        }
        GoogleBackup backup = GoogleBackup.GetInstance();
        // Registers the file under the name save.dat. The shadow BackupManager is then asked
        // whether RequestFileBackup marked the app's data as changed.
        backup.BackupFile("save.dat", save.getPath());
        backup.RequestFileBackup();
        print("GoogleBackup.RequestFileBackup (backup requested)", shadowOf(new android.app.backup.BackupManager(app)).isDataChanged());
        backend.stop();
    }

    /** The app config as the game's build makes it: Base64 of the JSON, raw-deflated with the SDK's preset dictionary. */
    private static String appConfig(String json) {
        // The true argument makes the output raw deflate, with no zlib header or checksum around
        // it.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        // The inflating side must set the same dictionary bytes, or it cannot rebuild the JSON.
        deflater.setDictionary("customDomainserverPublicKeyappIdentifiersecretid\":".getBytes(StandardCharsets.UTF_8));
        deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // deflate returns how many bytes it put into the 256-byte buffer, which can be 0. The loop
        // drains output until finish() has flushed the last block.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // NO_WRAP keeps the Base64 on one line with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Lets the SDK's threads and the clock run until the call answers something. */
    private static <T> T waitFor(Callable<T> call) throws Exception {
        // Tries at most 200 times. Each try moves Robolectric's clock by 500 ms and waits 50 ms of
        // real time, so the limit is about 100 s of clock and 10 s of real time before the
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            T result = call.call();
            if (result != null) {
                return result;
            }
            SystemClock.sleep(500);
            // Runs the main-looper tasks that are due, so results the SDK posts to the main thread
            // can arrive before the next try.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("no answer");
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
