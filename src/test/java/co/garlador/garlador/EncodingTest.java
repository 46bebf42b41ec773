/*
 * Robolectric tests that record frames of a grey view through the SDK, share the recording, and
 * check which media file the encoders write and what the backend receives. Each test calls
 * record(), which sets the shade the view paints before each capture and marks the last capture as
 * completing the recording. It then calls share(), which waits for the share activity to start and
 * for the encoders to finish. Uploaded bytes are fetched from the backend by the share's ids and
 * compared with the file on disk. GIFs are read back through ImageIO metadata and pixels, where
 * any colour marks the overlaid last frame, because the view itself paints only grey.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import co.garlador.backend.BackendStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncodingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private Activity activity;
    private View view;
    /**
     * Read by the grey view's supplier each time it draws, so it must be set before each capture
     * to decide that frame's shade.
     */
    private int shade;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // Each test gets a fresh backend on the configured host; it is stopped in tearDown so the
        // next test can start its own.
        backend = BackendStandIn.start(context.getString(R.string.garlador_host));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = TestSupport.greyView(activity, () -> shade);
        // The SDK is started only after the view exists, because record() captures that view.
        Garlador.start(activity, TestSupport.appConfig(TestSupport.CONFIG_JSON), Garlador.CaptureMethod.VIEW, 0.5);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Records one 20x10 frame of each grey shade through Garlador, the last one completing it. */
    private Recording record(RecordingConfig config, int... shades) throws InterruptedException {
        // A 1500 ms last-frame delay becomes 150 in the GIF, whose delays count hundredths of a
        // second; the star overlay puts colour on the last frame only.
        TestSupport.startRecording(view, config.lastFrameDelay(1500).lastFrameOverlay(android.R.drawable.star_on));
        for (int i = 0; i < shades.length; i++) {
            shade = shades[i];
            // Only the last capture passes true; with shades 40, 120, 200 the calls are false,
            // false, true.
            TestSupport.capture(view, i == shades.length - 1);
        }
        Garlador.endRecording();
        // The recording is looked up by the config's id after it ends, so callers get its media id
        // and frame rate.
        return TestSupport.manager().findRecording(config.getRecordingId());
    }

    /** Shares the recording as the game does and waits until its encoders have run. */
    private void share(ShareConfig config) throws InterruptedException {
        Garlador.share(activity, config);
        // Returns once the share has launched an activity; only then are the encoders waited on.
        TestSupport.waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
        TestSupport.manager().waitForEncoders();
    }

    /** The media the backend received for a share (its id there is the 8-char user id + the share id). */
    private byte[] uploaded(JsonObject share) {
        // The share's "id" holds the user id followed by the share id, so for an id of USER0001abc
        // the backend is asked for share abc.
        return backend.media(share.get("id").getAsString().substring(8), share.get("mediaId").getAsString());
    }

    private byte[] awaitUpload() throws InterruptedException {
        // Waits for a share and for its media, because the media can arrive after the share
        // record.
        TestSupport.waitFor(() -> !backend.shares().isEmpty() && uploaded(backend.shares().get(0)) != null);
        return uploaded(backend.shares().get(0));
    }

    private static IIOMetadataNode gifNode(ImageReader reader, int frame, String name) throws IOException {
        // The image metadata is read as a tree in the GIF image format, and the first element with
        // the given name is returned.
        IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
        return (IIOMetadataNode) root.getElementsByTagName(name).item(0);
    }

    private static ImageReader gifReader(File gif) throws IOException {
        // Takes the first GIF reader ImageIO offers; getNumImages(true) then scans the whole
        // stream to count frames.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        return reader;
    }

    private static boolean isGrey(int rgb) {
        // Only the red and blue channels are compared. Grey 40 gives a difference of 0, while
        // opaque red gives 255 - 0 = 255, which is not under 16.
        return Math.abs((rgb >> 16 & 0xff) - (rgb & 0xff)) < 16;
    }

    /**
     * Stops at the first non-grey pixel, so the scan is only complete when the image is all grey.
     */
    private static boolean hasColour(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (!isGrey(image.getRGB(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aRecordedAnimationIsEncodedToGifAndUploaded() throws Exception {
        Recording recording = record(new RecordingConfig().id("anim"), 40, 120, 200);
        share(new ShareConfig().recordingId("anim"));

        File gif = MediaType.GIF.getFile(context, "anim", recording.getMediaId());
        assertArrayEquals(Files.readAllBytes(gif.toPath()), awaitUpload());
        // An animation gets only the GIF; no PNG is written next to it.
        assertFalse(MediaType.PNG.getFile(context, "anim", recording.getMediaId()).exists());
        ImageReader reader = gifReader(gif);
        assertEquals(3, reader.getNumImages(true));
        // Loops forever: the NETSCAPE2.0 extension with a loop count of 0.
        assertArrayEquals(new byte[]{1, 0, 0}, (byte[]) gifNode(reader, 0, "ApplicationExtension").getUserObject());
        // GIF delays are in hundredths of a second, so at 10 frames per second this is 1000 / 10 /
        // 10 = 10.
        int period = 1000 / recording.getFrameRate() / 10;
        for (int i = 0; i < 3; i++) {
            assertEquals(20, reader.getWidth(i));
            assertEquals(10, reader.getHeight(i));
            int delay = Integer.parseInt(gifNode(reader, i, "GraphicControlExtension").getAttribute("delayTime"));
            // The third frame keeps the last-frame delay of 150; the others get the period.
            assertEquals(i == 2 ? 150 : period, delay);
            // Frames in recording order; only the last one carries the overlay.
            BufferedImage frame = reader.read(i);
            assertEquals(i == 2, hasColour(frame));
            if (i < 2) {
                // Shade 40 + 80 * i gives 40, then 120, checked on the blue channel within 12.
                assertEquals(40 + 80 * i, frame.getRGB(0, 0) & 0xff, 12);
            }
        }
    }

    @Test
    public void aFrameThatDoesNotDecodeIsLeftOutOfTheGif() throws Exception {
        Recording recording = record(new RecordingConfig().id("anim"), 40, 120, 200);
        // Overwrites frame file "1", the second frame, with three bytes that are not an image.
        Files.write(new File(Utils.getGarladorSubdir(context, "anim"), "1").toPath(), new byte[]{1, 2, 3});
        share(new ShareConfig().recordingId("anim"));

        awaitUpload();
        ImageReader reader = gifReader(MediaType.GIF.getFile(context, "anim", recording.getMediaId()));
        // The GIF keeps the first frame and the overlaid last one.
        assertEquals(2, reader.getNumImages(true));
        // Index 1 now holds the coloured last frame, because the broken frame was dropped.
        assertTrue(hasColour(reader.read(1)));
    }

    @Test
    public void withoutAnAvcEncoderTheEncoderListIsGifAlone() {
        // In this test environment the list holds only the GIF encoder, and MP4 is reported
        // unavailable.
        List<MediaEncoder> encoders = MediaEncoder.getEncoders(context);
        assertEquals(1, encoders.size());
        assertEquals(MediaType.GIF, encoders.get(0).getMediaType());
        assertFalse(MediaType.MP4.isAvailable(context));
    }

    @Test
    public void aSingleStillFrameIsWrittenAsPngByTheSharedEncoder() throws Exception {
        // With one shade, that single capture also completes the recording, so it gets the
        // overlay.
        Recording recording = record(new RecordingConfig().id("still"), 90);
        share(new ShareConfig().recordingId("still"));

        File png = MediaType.PNG.getFile(context, "still", recording.getMediaId());
        assertArrayEquals(Files.readAllBytes(png.toPath()), awaitUpload());
        // One frame is written as a PNG alone, with no GIF.
        assertFalse(MediaType.GIF.getFile(context, "still", recording.getMediaId()).exists());
        BufferedImage image = ImageIO.read(png);
        assertEquals(20, image.getWidth());
        assertEquals(10, image.getHeight());
        assertTrue(hasColour(image));
    }

    @Test
    public void anExistingMediaFileIsReusedNotEncodedOrUploadedAgain() throws Exception {
        Recording recording = record(new RecordingConfig().id("anim"), 40, 120, 200);
        share(new ShareConfig().recordingId("anim"));
        awaitUpload();
        File gif = MediaType.GIF.getFile(context, "anim", recording.getMediaId());
        // The GIF is replaced by marker text, so any re-encoding would show as changed bytes.
        Files.write(gif.toPath(), "cached".getBytes(StandardCharsets.UTF_8));

        // The clock moves three seconds before the second share of the same recording.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        share(new ShareConfig().recordingId("anim"));
        TestSupport.waitFor(() -> backend.shares().size() == 2);

        // The file still holds the marker, so the existing file was kept, not written again.
        assertEquals("cached", new String(Files.readAllBytes(gif.toPath()), StandardCharsets.UTF_8));
        assertEquals(0, Utils.getUploadDir(context).list().length);
        // Two shares reach the backend, but media is stored for only one of them.
        assertEquals(1, backend.shares().stream().filter(s -> uploaded(s) != null).count());
    }

    @Test
    public void aRecordingWithoutSizeFailsToEncodeAndTheFallbackImageIsUsed() throws Exception {
        Recording recording = record(new RecordingConfig().id("nosize"), 40, 120);
        // Zero width and height make the GIF encoding fail, so the share falls back to the
        // configured image.
        recording.setSize(0, 0);
        share(new ShareConfig().recordingId("nosize").fallbackImage(android.R.drawable.star_on));
        TestSupport.waitFor(() -> !backend.shares().isEmpty());

        assertFalse(MediaType.GIF.getFile(context, "nosize", recording.getMediaId()).exists());
        // The fallback image is written as a file named fallback in the SDK directory and decodes
        // to a real image.
        assertTrue(ImageIO.read(new File(Utils.getGarladorDir(context), "fallback")).getWidth() > 0);
        assertEquals(0, Utils.getUploadDir(context).list().length);
        // The share still reaches the backend, but no media is stored for it.
        assertNull(uploaded(backend.shares().get(0)));
    }
}
