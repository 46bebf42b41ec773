/*
 * Robolectric tests of starting the SDK: a valid config wires up the service locator and sends a
 * session-started event to the backend, while a config that is rejected throws and leaves no
 * instance. Each test resets the SDK and starts a fresh backend first, and stops that backend
 * afterwards.
 */
package co.garlador.garlador;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.garlador.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GarladorTest {
    private BackendStandIn backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        backend = BackendStandIn.start(RuntimeEnvironment.getApplication().getString(R.string.garlador_host));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startSetsUpTheServicesAndBeginsTheSession() throws Exception {
        Garlador.start(activity, TestSupport.appConfig(TestSupport.CONFIG_JSON), Garlador.CaptureMethod.VIEW, 1.0);

        // The SDK keeps the application context, not the activity it was started with.
        assertSame(RuntimeEnvironment.getApplication(), Garlador.getInstance().getContext());
        ServiceLocator locator = ServiceLocator.getInstance();
        assertNotNull(locator.getRecordingManager());
        assertNotNull(locator.getSharingManager());
        // CaptureMethod.VIEW selects the view-based screen capture.
        assertTrue(RecordingManager.getScreenCapture() instanceof ViewScreenCapture);

        // The event is sent in the background, so the test waits for it to reach the backend.
        TestSupport.waitFor(() -> !backend.events().isEmpty());
        JsonObject event = backend.events().get(0);
        assertEquals("session-started", event.get("type").getAsString());
        // The app field comes from the identifier in the test config.
        assertEquals("pursuit", event.get("app").getAsString());
    }

    @Test
    public void aConfigThatDoesNotInflateFailsAndLeavesTheSdkStopped() {
        try {
            Garlador.start(activity, "bm90IGRlZmxhdGVk", Garlador.CaptureMethod.VIEW, 1.0);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Invalid app configuration", e.getMessage());
        }
        // After the failed start, getInstance still returns null.
        assertNull(Garlador.getInstance());
    }
}
