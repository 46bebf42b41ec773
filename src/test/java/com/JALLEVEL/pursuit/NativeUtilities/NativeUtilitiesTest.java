package com.JALLEVEL.pursuit.NativeUtilities;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilitiesTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing the private static field makes GetInstance build a new object in each test
        // instead of reusing one from an earlier test.
        Field instance = NativeUtilities.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
        AdvertisingIdClient.advertisingId = "00000000-0000-0000-0000-000000000000";
    }

    @Test
    public void answersTheDeviceAndAppFacts() {
        // With the default locale set to France, GetDeviceLanguage is expected to answer "fr_FR".
        Locale.setDefault(Locale.FRANCE);
        PackageManager pm = activity.getPackageManager();
        String pkg = activity.getPackageName();
        // Edits to this mutable PackageInfo are seen by later package manager lookups, so the
        // signature and flag set below reach NativeUtilities.
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(pkg);
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2})};
        // IsTraceAttached is expected to be true once this flag is set.
        info.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        pm.setInstallerPackageName(pkg, "com.android.vending");
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(activity.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);

        NativeUtilities utilities = NativeUtilities.GetInstance();
        assertEquals("1.0", utilities.GetBundleVersion());
        assertEquals("1.0 (1)", utilities.GetVersionInfo());
        assertEquals("fr_FR", utilities.GetDeviceLanguage());
        assertEquals("com.android.vending", utilities.GetInstallerName());
        assertArrayEquals(new String[] {"DKYj4oVfLHXIQq0wL+gg5BtNGX0=\n"}, utilities.GetSignatures());
        assertTrue(utilities.IsTraceAttached());
        assertTrue(utilities.IsTouchInputSupported());
        assertTrue(utilities.IsTelevisionDevice());
        assertEquals(35, utilities.GetDeviceAPILevel());
        // Besides answering true, the call must really move the task back, which the shadow
        // records.
        assertTrue(utilities.SendAppToBackground());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void fetchesTheAdvertisingIdentifierInTheBackground() throws Exception {
        AdvertisingIdClient.advertisingId = "38400000-8cf0-11bd-b23e-10b96e40000d";
        NativeUtilities utilities = NativeUtilities.GetInstance();
        utilities.RequestAdvertisingIdentifier();
        // The request completes on another thread, so the test polls every 10 ms, up to 500 times
        // (about 5 s), until the identifier is no longer empty.
        for (int i = 0; i < 500 && utilities.GetAdvertisingIdentifier().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", utilities.GetAdvertisingIdentifier());
    }

    @Test
    public void answersEmptyValuesWithoutAnActivity() {
        // Without an Activity, every getter answers an empty string, false, or an empty array
        // rather than null.
        UnityPlayer.currentActivity = null;
        NativeUtilities utilities = NativeUtilities.GetInstance();
        assertEquals("", utilities.GetBundleVersion());
        assertEquals("", utilities.GetVersionInfo());
        assertEquals("", utilities.GetInstallerName());
        assertEquals(0, utilities.GetSignatures().length);
        assertFalse(utilities.IsTraceAttached());
        assertFalse(utilities.IsTouchInputSupported());
        assertFalse(utilities.IsTelevisionDevice());
        assertFalse(utilities.SendAppToBackground());
    }
}
