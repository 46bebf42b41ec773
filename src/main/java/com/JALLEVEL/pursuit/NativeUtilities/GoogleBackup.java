/*
 * Backs up and restores the game's save files through the platform backup service, in two roles
 * that share the static mHelpers map. Inside the game, GetInstance builds an instance from the
 * current Unity activity. That instance registers files with BackupFile, schedules a backup with
 * RequestFileBackup and can copy restored saves to an external folder with SetDataDirectory. When
 * the system creates the agent through the no-argument constructor, onCreate registers every entry
 * in the internal and external Default folders, and onBackup uploads only entries whose
 * modification time differs from the previous state file. onRestore writes each restored entity to
 * both folders and, for the game-side instance, sends its key to Unity.
 */
package com.JALLEVEL.pursuit.NativeUtilities;

import android.app.Activity;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class GoogleBackup extends BackupAgent {
    private static GoogleBackup instance = null;
    /**
     * Appended straight onto directory path strings, so both slashes are needed: the files dir
     * plus this gives <files>/Default/.
     */
    private static String ParentDirectory = "/Default/";

    /**
     * Built once from UnityPlayer.currentActivity. If that activity is null on the first call, the
     * cached instance keeps constructedByApp false, so BackupFile and RequestFileBackup do nothing
     * for the rest of the process.
     */
    public static GoogleBackup GetInstance() {
        if (GoogleBackup.instance == null)
        {
            instance = new GoogleBackup(UnityPlayer.currentActivity);
        }

        return instance;
    }

    /**
     * Picks the context source in GetCurrentContext and gates each use of UnityPlayer in the
     * instance methods.
     */
    private boolean constructedByApp = false;

    /**
     * Platform backup agents are created through a public no-argument constructor. In that case
     * constructedByApp stays false and the agent serves as its own context.
     */
    public GoogleBackup() {
        NativeUtilities.Log("HSHGoogleBackup", "Constructor called with default constructor.");
    }

    public GoogleBackup(Activity currentActivity) {
        constructedByApp = currentActivity != null;
        if (constructedByApp) {
            NativeUtilities.Log("HSHGoogleBackup", "Constructor called with currentActivity = " + currentActivity);
            NativeUtilities.Log("HSHGoogleBackup", "Activity Context file directory: " + currentActivity.getApplicationContext().getFilesDir());
        } else {
            NativeUtilities.Log("HSHGoogleBackup", "Constructor called with null activity!");
        }
    }

    public void SetDataDirectory(String _path) {
        // When the given data directory does not exist yet and lies on external storage, the data
        // restored to the internal <files>/Default directory is replicated into it.
        File pathDirectory = new File(_path);


        NativeUtilities.Log("HSHGoogleBackup", "Verifying the data directory state: " + pathDirectory.getAbsolutePath());

        // Nothing happens when the directory already exists, when the path does not contain the
        // external storage root as a substring, or when <files>/Default is missing.
        if (!pathDirectory.exists()) {
            // Here, if the directory does not exist, we could be missing the restored data from Play
            // Library.

            if (_path.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                NativeUtilities.Log("HSHGoogleBackup", "Directory specified for data appears to be external. Verifying if restored data should be replicated here.");
                // Copy contents from internal dir to external dir
                Context currentContext = GetCurrentContext();
                File internalDataDirectory = new File(currentContext.getFilesDir().getAbsolutePath() + ParentDirectory);
                if( internalDataDirectory.exists() ) {
                    // Create the destination directory if not found
                    if (!pathDirectory.mkdirs()) {
                        NativeUtilities.Log("HSHGoogleBackup", "Set Data Directory failed to create destination directory: " + pathDirectory.getAbsolutePath());
                    } else {
                        NativeUtilities.Log("HSHGoogleBackup", "Set Data Directory copying restored data to: " + pathDirectory.getAbsolutePath());
                        File[] files = internalDataDirectory.listFiles();
                        if( files != null ) {
                            for (int i = 0; i < files.length; i++) {
                                // Top-level entries are copied flat under their own names. An
                                // entry that cannot be opened as a file, such as a subdirectory,
                                // raises an IOException that is logged, and the loop moves on to
                                // the next entry.
                                File fDest = new File(pathDirectory, files[i].getName());
                                try (FileInputStream input = new FileInputStream(files[i]);
                                     FileOutputStream output = new FileOutputStream(fDest)) {
                                    NativeUtilities.Log("HSHGoogleBackup", "Read source restored file at: " + files[i]);

                                    byte[] data = new byte[input.available()];
                                    input.read(data);

                                    NativeUtilities.Log("HSHGoogleBackup", "Write replicated restored file to: " + fDest);
                                    output.write(data);
                                } catch (IOException e) {
                                    NativeUtilities.Log("HSHGoogleBackup", "Set Data Directory failed to copy restored file: " + fDest.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers path under backupName, replacing any helper with that key. onRestore writes each
     * entity to <Default>/<key>, so a key other than the file's own name restores under that key.
     * The helper starts with LastModified -1, so a later onCreate scan replaces it whenever a
     * listed file has the same name.
     */
    public void BackupFile(String backupName, String path) {
        if (constructedByApp && backupName != null && !backupName.isEmpty()) {
            if (path != null && !path.isEmpty()) {
                NativeUtilities.Log("HSHGoogleBackup", "Add backup helper for file: " + path);
                GoogleBackupFileHelper helper = new GoogleBackupFileHelper(UnityPlayer.currentActivity.getApplicationContext(), path);
                mHelpers.put(backupName, helper);
            }
        }
    }

    public void RequestFileBackup() {
        if (constructedByApp) {
            // On request of data backup, call the BackupManager().dataChanged() method.
            NativeUtilities.Log("HSHGoogleBackup", "Requesting backup.");
            BackupManager backupManager = new BackupManager(UnityPlayer.currentActivity.getApplicationContext());
            // dataChanged only schedules a backup; onBackup runs later, when the system chooses.
            backupManager.dataChanged();
        }
    }

    private Context GetCurrentContext() {
        Context retVal;

        // The game-side instance uses the activity's application context; a system-created agent
        // uses itself.
        if( this.constructedByApp ) {
            retVal = UnityPlayer.currentActivity.getApplicationContext();
            NativeUtilities.Log("HSHGoogleBackup", "Get Current Context using (mActivity): " + retVal.getFilesDir());
        }
        else {
            NativeUtilities.Log("HSHGoogleBackup", "Get Current Context using (this): " + this.getFilesDir());
            retVal = this;
        }

        return retVal;
    }

    // One map for the process: the game registers files through GetInstance, and the agent that the
    // system creates backs them up.
    static TreeMap<String, GoogleBackupFileHelper> mHelpers = new TreeMap<String, GoogleBackupFileHelper>();

    /**
     * Scans internal first, then external. Because InitHelpersForFiles keys by bare file name and
     * replaces only newer entries, a same-named external file wins only when its modification time
     * is later.
     */
    public void onCreate() {
        Context currentContext = GetCurrentContext();
        String internalDirPath = currentContext.getFilesDir().getAbsolutePath();
        File internalDataDirectory = new File(internalDirPath + ParentDirectory);

        NativeUtilities.Log("HSHGoogleBackup", "onCreate internal data directory: " + internalDataDirectory.getAbsolutePath());

        // Get the listing of all the folders and files in this directory.
        InitHelpersForFiles(internalDataDirectory.listFiles(), currentContext);

        // Android/data/com.JALLEVEL.pursuit/files/Default

        // Try to parse the last part from the path: /data/data/<package>/files, and from Android 7
        // /data/user/<n>/<package>/files, both give /data/<package>/files.
        int indexOfPackage = internalDirPath.lastIndexOf("/" + currentContext.getPackageName() + "/");
        // Example: the files dir /data/user/0/<pkg>/files finds /<pkg>/ at its last occurrence and
        // gives /data/<pkg>/files. Appended after /Android/, this yields
        // <storage>/Android//data/<pkg>/files, and File collapses the doubled slash. If the
        // package name is not found, the full internal path is used unchanged.
        String pathToData = internalDirPath;
        if (indexOfPackage > -1 && indexOfPackage < pathToData.length()) {
            pathToData = "/data" + internalDirPath.substring(indexOfPackage);
        }

        String externalDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/" + pathToData;
        File externalDataDirectory = new File(externalDirPath + ParentDirectory);

        NativeUtilities.Log("HSHGoogleBackup", "onCreate external data directory: " + externalDataDirectory.getAbsolutePath());

        // Get the listing of all the folders and files in this directory.
        InitHelpersForFiles(externalDataDirectory.listFiles(), currentContext);

        for (Map.Entry<String, GoogleBackupFileHelper> entry : mHelpers.entrySet()) {
            NativeUtilities.Log("HSHGoogleBackup", "onCreate add backup handler with name (" + entry.getKey() + ") and path (" + entry.getValue().FilePath() + ")");
        }
    }

    /**
     * A null listing, as for a missing folder, changes nothing. Example: a helper added by
     * BackupFile has LastModified -1, so any listed file of that name, with lastModified 0 or
     * more, replaces it with a helper that points at the listed path.
     */
    private void InitHelpersForFiles( File[] fileListing, Context currentContext ) {
        if( fileListing != null ) {
            for (int i = 0; i < fileListing.length; i++) {
                boolean notFoundOrModified =
                        !mHelpers.containsKey(fileListing[i].getName())
                        ||  (fileListing[i].lastModified() > mHelpers.get(fileListing[i].getName()).LastModified());

                if( notFoundOrModified ) {
                    GoogleBackupFileHelper helper = new GoogleBackupFileHelper(currentContext, fileListing[i].getPath(), fileListing[i].lastModified());
                    mHelpers.put(fileListing[i].getName(), helper);
                }
            }
        }
    }


    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        NativeUtilities.Log("HSHGoogleBackup", "Backup initiated.");
        // Works on a copy, so entries can be removed as they are handled without changing the
        // shared map. Whatever remains after the old-state pass is treated as new.
        TreeMap<String, GoogleBackupFileHelper> list = new TreeMap<String, GoogleBackupFileHelper>(mHelpers);

        // The state file is a run of (writeUTF key, writeLong modified time) pairs. Keys read from
        // oldState that no longer have a helper are not written again, and helpers that return -1
        // are left out.
        FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
        DataOutputStream out = new DataOutputStream(outstream);

        if (oldState != null) {
            FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
            DataInputStream in = new DataInputStream(instream);

            while (in.available() > 0) {
                String key = in.readUTF();
                long prevModified = in.readLong();

                GoogleBackupFileHelper helper = list.get(key);
                if (helper != null) {
                    NativeUtilities.Log("HSHGoogleBackup", "Handling existing helper '" + key + "' " + helper);
                    // PerformBackup returns prevModified without writing an entity when the file
                    // still exists with that same time, so unchanged files are skipped. A missing
                    // file is written with size -1.
                    long modified = helper.PerformBackup(key, data, prevModified);
                    if (modified > -1) {
                        out.writeUTF(key);
                        out.writeLong(modified);
                    }
                    list.remove(key);
                }
            }
        }

        for (Map.Entry<String, GoogleBackupFileHelper> entry : list.entrySet()) {
            String key = entry.getKey();

            NativeUtilities.Log("HSHGoogleBackup", "Handling new helper '" + key + "'");
            // Passing 0 forces a full upload, since PerformBackup compares times only when
            // prevModified is above 0.
            long modified = entry.getValue().PerformBackup(key, data, 0);
            if (modified > -1) {
                out.writeUTF(key);
                out.writeLong(modified);
            }
        }
    }

    /**
     * Derives the same internal and external Default folders as onCreate and makes sure they
     * exist. It then writes each entity's bytes to <folder>/<key> in every folder that is present.
     */
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        NativeUtilities.Log("HSHGoogleBackup", "Restore initiated.");
        Context currentContext = GetCurrentContext();

        String internalDirPath = currentContext.getFilesDir().getAbsolutePath();

        // Try to parse the last part from the path: /data/data/<package>/files, and from Android 7
        // /data/user/<n>/<package>/files, both give /data/<package>/files.
        int indexOfPackage = internalDirPath.lastIndexOf("/" + currentContext.getPackageName() + "/");
        String pathToData = internalDirPath;
        if (indexOfPackage > -1 && indexOfPackage < pathToData.length()) {
            pathToData = "/data" + internalDirPath.substring(indexOfPackage);
        }

        String externalDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/" + pathToData;

        // Create missing folders and files

        File internalDataDirectory = new File(internalDirPath + ParentDirectory);
        if( !internalDataDirectory.exists() ) {
            NativeUtilities.Log("HSHGoogleBackup", "Restore creating internal destination directory: " + internalDirPath + ParentDirectory);
            if( !internalDataDirectory.mkdirs() ) {
                NativeUtilities.Log("HSHGoogleBackup", "Restore failed to create data destination directory: " + internalDirPath + ParentDirectory);
            }
        }

        // The external Default folder is created only when the app's external data folder already
        // exists. Otherwise externalDataDirectory points at that missing parent, and the external
        // write below is skipped.
        File externalDataDirectory = new File(externalDirPath );
        if( externalDataDirectory.exists() ) {
            externalDataDirectory = new File(externalDirPath + ParentDirectory);
            if (!externalDataDirectory.exists()) {
                NativeUtilities.Log("HSHGoogleBackup", "Restore creating external destination directory: " + externalDirPath + ParentDirectory);
                if (!externalDataDirectory.mkdirs()) {
                    NativeUtilities.Log("HSHGoogleBackup", "Restore failed to create data destination directory: " + externalDirPath + ParentDirectory);
                }
            }
        }

        FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
        DataOutputStream out = new DataOutputStream(outstream);

        while (data.readNextHeader()) {
            String key = data.getKey();
            NativeUtilities.Log("HSHGoogleBackup", "Handle restore for file: " + key);

            int size = data.getDataSize();
            // The whole entity is read into memory before either write, so the same bytes go to
            // both folders.
            byte[] array = new byte[size];
            data.readEntityData(array, 0, size);

            // Restore the data to the external path ( cloud restore )

            if( externalDataDirectory.exists() ) {
                File restoreFileDestination = new File(externalDataDirectory, key);
                // An IOException from either write is not caught here and ends onRestore.
                try (FileOutputStream output = new FileOutputStream(restoreFileDestination)) {
                    NativeUtilities.Log("HSHGoogleBackup", "Restored to  external path: " + restoreFileDestination.getAbsolutePath());

                    output.write(array);
                    output.flush();
                }
            }

            // Restore the data to the internal path ( internal save restore )

            if( internalDataDirectory.exists() ) {
                File restoreFileDestination = new File(internalDataDirectory, key);
                try (FileOutputStream output = new FileOutputStream(restoreFileDestination)) {
                    NativeUtilities.Log("HSHGoogleBackup", "Restored to internal path: " + restoreFileDestination.getAbsolutePath());

                    output.write(array);
                    output.flush();
                }
            }

            // Record the restored key in the new backup state.

            out.writeUTF(key);
            // Time 0 makes the next onBackup treat each restored key as new and upload it in full.
            out.writeLong(0);

            if( this.constructedByApp ) {
                NativeUtilities.Log("HSHGoogleBackup", "Notifying Unity of the restoring of file: " + key);
                // Sent after both writes of this entity, so the file is already on disk when Unity
                // receives the key; a system-created agent skips this.
                UnityPlayer.UnitySendMessage("GoogleBackupInterface", "OnFileRestore", key);
            }
        }
    }
}
