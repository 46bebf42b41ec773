/*
 * Answers queries from the Unity game about the app and device: version strings, locale,
 * installer, signing certificate hashes, the debuggable flag, touch and television support, API
 * level and the advertising identifier. A single cached instance holds the activity captured at
 * first use, and most queries go through that activity's application context and package manager.
 * When the activity is null, or a package lookup fails, those queries fall back to an empty
 * string, false or an empty array. The advertising identifier is fetched on a background thread
 * and read later through a separate getter.
 */
package com.JALLEVEL.pursuit.NativeUtilities;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class NativeUtilities {
    private static NativeUtilities instance = null;
    
    /**
     * Captured once in the constructor; every package-manager query uses its application context.
     */
    private Activity mActivity = null;
    /**
     * Empty until the background lookup in RequestAdvertisingIdentifier stores an id. It is
     * written from that thread and read by GetAdvertisingIdentifier.
     */
    private String advertisingId = "";
    
    public NativeUtilities(Activity currentActivity) {
        if( currentActivity != null ) {
            Log("HSHNativeUtilities", "Constructor called with currentActivity = " + currentActivity);
        } else {
          Log("HSHNativeUtilities", "Constructor called with null activity!");
        }
        
        mActivity = currentActivity;
    }
    
    /**
     * Lazy singleton built from UnityPlayer.currentActivity. If that is null on the first call,
     * the instance keeps a null activity, and the activity-based queries return their defaults for
     * the rest of the process.
     */
    public static NativeUtilities GetInstance() {
        if (NativeUtilities.instance == null)
        {
            instance = new NativeUtilities(UnityPlayer.currentActivity);
        }
        
        return instance;
    }
    
    public static void Log(String logcat, String message) {
    }
    
    public String GetBundleVersion() {
        String versionName = "";
        
        // Without an activity, or when the package lookup throws NameNotFoundException, the empty
        // string is returned.
        if (mActivity != null) {
            
            Context context = mActivity.getApplicationContext();
            
            // get package manager
            final PackageManager packageManager = context.getPackageManager();
            try {
                // getting application package name, as defined in
                // manifest
                String packageName = context.getPackageName();
                
                // Retrieving application info. Objects
                // PackageInfo &
                // ApplicationInfo contain access to all the info
                // retrieved from AndroidManifest.xml
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // returns String name from
                // android:versionName in manifest
                versionName = packageInfo.versionName;
            } catch (final NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }
    
    /**
     * Like GetBundleVersion, but appends the version code in parentheses: versionName 1.4.2 with
     * versionCode 57 gives 1.4.2 (57).
     */
    public String GetVersionInfo() {
        String versionInfo = "";
        
        if (mActivity != null) {
            
            Context context = mActivity.getApplicationContext();
            
            // get package manager
            final PackageManager packageManager = context.getPackageManager();
            try {
                // getting application package name, as defined in
                // manifest
                String packageName = context.getPackageName();
                
                // Retrieving application info. Objects
                // PackageInfo &
                // ApplicationInfo contain access to all the info
                // retrieved from AndroidManifest.xml
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // returns String name from
                // android:versionName in manifest
                versionInfo = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            } catch (final NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionInfo;
    }
    
    public String GetDeviceLanguage()
    {
        // Locale.toString joins language and country with an underscore, for example en_US, so the
        // result is not a hyphenated language tag.
        return java.util.Locale.getDefault().toString();
    }
    
    public String GetInstallerName()
    {
        String installerPackageName = "";
        if (mActivity != null) {
            Context context = mActivity.getApplicationContext();
            installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }
        return installerPackageName;
    }
    
    /**
     * Hashes each signing certificate's bytes with SHA-1 and Base64-encodes the 20-byte digest.
     * Base64.DEFAULT adds line wrapping and a trailing newline, so each entry is 28 characters
     * plus a newline. An empty array comes back when there is no activity or the lookup fails.
     */
    public String[] GetSignatures() {
        List<String> signatures = new ArrayList<String>();
        
        if (mActivity != null) {
            Context context = mActivity.getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            try {
                // Retrieving application info. Objects
                // PackageInfo &
                // ApplicationInfo contain access to all the info
                // retrieved from AndroidManifest.xml
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(),
                                                                 PackageManager.GET_SIGNATURES);
                
                Signature[] signatureArray = info.signatures;
                for (Signature signature : signatureArray) {
                    MessageDigest md = null;
                    try {
                        md = MessageDigest.getInstance("SHA1");
                    } catch (NoSuchAlgorithmException e1) {
                        e1.printStackTrace();
                    }
                    md.update(signature.toByteArray());
                    signatures.add(Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
                
            } catch (final NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        String[] arr = new String[signatures.size()];
        return signatures.toArray(arr);
    }
    
    public boolean IsTraceAttached() {
        boolean traceAttached = false;
        
        if (mActivity != null) {
            Context context = mActivity.getApplicationContext();
            
            PackageManager packageManager = context.getPackageManager();
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
                // Reads the manifest's debuggable flag, so this reports how the app was built, not
                // whether a debugger is attached right now.
                traceAttached = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (final NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        
        return traceAttached;
    }
    
    public boolean IsTouchInputSupported() {
        
        if (mActivity != null) {
            // Detect if device supports touch events or not.
            PackageManager pm = mActivity.getApplicationContext().getPackageManager();
            if (pm != null) {
                return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            }
        }
        
        return false;
    }
    
    public boolean IsTelevisionDevice() {
        boolean isTV = false;
        
        // UI_MODE_TYPE_TELEVISION added in API level 13 => check for sdk build
        if (mActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            UiModeManager uiManager = (UiModeManager) mActivity.getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);
            
            // Based on the current UI mode type, so this is true only while the device runs in
            // television mode.
            if (uiManager != null && uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                isTV = true;
            }
        }
        
        return isTV;
    }
    
    public boolean SendAppToBackground() {
        boolean result = false;
        if (mActivity != null) {
            // With true, the task is moved back even when this activity is not the root of its
            // task; the return value says whether the move happened.
            result = mActivity.moveTaskToBack(true);
        }
        
        return result;
    }
    
    public int GetDeviceAPILevel()
    {
        return Build.VERSION.SDK_INT;
    }
    
    public void RequestAdvertisingIdentifier()
    {
        // On API levels below KITKAT nothing is started, and the identifier stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            new Thread(new Runnable() {
                public void run() {
                    try
                    {
                        // A null activity or any other failure inside this block is caught below
                        // and leaves advertisingId unchanged.
                        Context context =  mActivity.getApplicationContext();
                        boolean googlePlayAvailable = GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                        // The identifier is requested only when Google Play services report
                        // SUCCESS for this device.
                        if (googlePlayAvailable)
                        {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            if (adInfo != null) {
                                advertisingId = adInfo.getId();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
    
    public String GetAdvertisingIdentifier()
    {
        // Returns the empty string until the background request has finished, so callers must
        // request first and read later.
        return advertisingId;
    }
}
