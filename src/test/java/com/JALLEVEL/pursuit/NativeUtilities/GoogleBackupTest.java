/*
 * Checks the backup agent that saves the game's files. Files are either registered through the
 * singleton or found by onCreate in the internal Default directory and its external copy. onBackup
 * compares each file's modified time with the old state and writes the new state, and onRestore
 * writes entities back and reports each one to the engine through UnityPlayer. The old and new
 * states are streams of key-and-time pairs in cache files, which the tests read back to check
 * them. setUp clears the singleton, its static helpers and the recorded engine messages, so each
 * test starts empty.
 */
package com.JALLEVEL.pursuit.NativeUtilities;

import android.app.Activity;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleBackupTest {
    private Activity activity;
    private File internal;
    private File externalFiles;

    @Before
    public void setUp() throws Exception {
        // The singleton is cleared by reflection so that GetInstance builds a new one for this
        // test's activity.
        Field instance = GoogleBackup.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // This static collection is cleared along with the singleton, so no registration from an
        // earlier test carries over.
        GoogleBackup.mHelpers.clear();
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The agent's directories come from the files dir of this activity; one test replaces it
        // to report a different files dir.
        UnityPlayer.currentActivity = activity;
        String files = activity.getFilesDir().getAbsolutePath();
        // internal is the files dir's Default. For a files dir of /x/data/app/files, the external
        // dir below becomes <external>/Android/data/app/files, and Math.max keeps the whole path
        // when /data is absent.
        internal = new File(files, "Default");
        // The plug-in's own rule: <external storage>/Android/ + the files dir from its last "/data".
        externalFiles = new File(Environment.getExternalStorageDirectory(), "Android/" + files.substring(Math.max(0, files.lastIndexOf("/data"))));
    }

    @After
    public void tearDown() {
        // Cleared so that a later test cannot see this test's activity.
        UnityPlayer.currentActivity = null;
    }

    private static File write(File dir, String name, String text) throws Exception {
        // The directory is created first because tests write into directories that don't exist
        // yet; the file is returned so callers can set its modified time.
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private ParcelFileDescriptor open(String name, int mode) throws Exception {
        // MODE_CREATE lets the agent write a new state file; the name, old or new, picks the state
        // file in the cache dir.
        return ParcelFileDescriptor.open(new File(activity.getCacheDir(), name), mode | ParcelFileDescriptor.MODE_CREATE);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void aFileAddedByTheGameIsBackedUpOnRequest() throws Exception {
        File save = write(activity.getFilesDir(), "profile.dat", "level 3");
        GoogleBackup backup = GoogleBackup.GetInstance();
        backup.BackupFile("profile", save.getPath());
        // Registering a file and requesting a backup marks the app's backup data as changed.
        backup.RequestFileBackup();
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());

        // The backup itself runs in the agent that the system creates.
        BackupDataOutput data = mock(BackupDataOutput.class);
        // A separately constructed agent still sees profile, so registrations are shared between
        // instances. With a null old state, the file is written with a header of 7 bytes, then the
        // bytes themselves.
        new GoogleBackup().onBackup(null, data, open("new", ParcelFileDescriptor.MODE_WRITE_ONLY));
        verify(data).writeEntityHeader("profile", 7);
        verify(data).writeEntityData(bytes("level 3"), 7);
    }

    @Test
    public void onCreateFindsTheFilesOfBothDefaultDirsTheNewerCopyWinning() throws Exception {
        write(internal, "a", "A");
        // c exists in both dirs. This internal copy is older (1000000 ms against 2000000 ms), so
        // the external new copy must be the one backed up.
        write(internal, "c", "old").setLastModified(1000000L);
        write(new File(externalFiles, "Default"), "b", "BB");
        write(new File(externalFiles, "Default"), "c", "new").setLastModified(2000000L);
        GoogleBackup backup = GoogleBackup.GetInstance();
        backup.onCreate();

        BackupDataOutput data = mock(BackupDataOutput.class);
        backup.onBackup(null, data, open("new", ParcelFileDescriptor.MODE_WRITE_ONLY));
        // Each entity's size is its byte count: 1, 2 and 3.
        verify(data).writeEntityData(bytes("A"), 1);
        verify(data).writeEntityData(bytes("BB"), 2);
        verify(data).writeEntityData(bytes("new"), 3);
        verify(data, never()).writeEntityData(eq(bytes("old")), anyInt());
    }

    @Test
    public void fromAndroid7TheExternalDefaultDirIsFoundFromTheUsersFilesDir() throws Exception {
        String pkg = activity.getPackageName();
        write(new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg + "/files/Default"), "save", "S");
        // This activity's application context reports the /data/user/0/<package>/files path used
        // from Android 7 on, while the save sits under Android/data/<package>/files/Default in
        // external storage.
        UnityPlayer.currentActivity = new Activity() {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(activity) {
                    @Override
                    public File getFilesDir() {
                        return new File("/data/user/0/" + pkg + "/files");
                    }
                };
            }
        };
        GoogleBackup backup = GoogleBackup.GetInstance();
        backup.onCreate();

        BackupDataOutput data = mock(BackupDataOutput.class);
        backup.onBackup(null, data, open("new", ParcelFileDescriptor.MODE_WRITE_ONLY));
        // The save is found and backed up all the same.
        verify(data).writeEntityData(bytes("S"), 1);
    }

    @Test
    public void onBackupSkipsUnchangedFilesWritesChangedOnesAndDeletesGoneOnes() throws Exception {
        long unchanged = write(internal, "a", "A").lastModified();
        long changed = write(internal, "b", "BB").lastModified();
        File gone = write(internal, "c", "C");
        GoogleBackup backup = GoogleBackup.GetInstance();
        backup.onCreate();
        gone.delete();
        // The old state is written the way the agent writes it, as a key followed by a modified
        // time. a matches its file, b is 5000 ms older than its file, and c's file has been
        // deleted.
        try (DataOutputStream old = new DataOutputStream(new FileOutputStream(new File(activity.getCacheDir(), "old")))) {
            old.writeUTF("a");
            old.writeLong(unchanged);
            old.writeUTF("b");
            old.writeLong(changed - 5000);
            old.writeUTF("c");
            old.writeLong(1000);
        }

        BackupDataOutput data = mock(BackupDataOutput.class);
        backup.onBackup(open("old", ParcelFileDescriptor.MODE_READ_ONLY), data, open("new", ParcelFileDescriptor.MODE_WRITE_ONLY));
        // The unchanged file a is skipped entirely.
        verify(data, never()).writeEntityHeader(eq("a"), anyInt());
        verify(data).writeEntityData(bytes("BB"), 2);
        // A size of -1 in the header deletes c from the backup.
        verify(data).writeEntityHeader("c", -1);
        // The new state keeps a and b with their current times; c is gone, and nothing follows.
        try (DataInputStream state = new DataInputStream(new FileInputStream(new File(activity.getCacheDir(), "new")))) {
            assertEquals("a", state.readUTF());
            assertEquals(unchanged, state.readLong());
            assertEquals("b", state.readUTF());
            assertEquals(changed, state.readLong());
            assertEquals(0, state.available());
        }
    }

    private static BackupDataInput entities(String key, String text) throws Exception {
        BackupDataInput data = mock(BackupDataInput.class);
        // One entity: the first readNextHeader returns true, the second returns false.
        when(data.readNextHeader()).thenReturn(true, false);
        when(data.getKey()).thenReturn(key);
        when(data.getDataSize()).thenReturn(text.length());
        when(data.readEntityData(any(), eq(0), eq(text.length()))).thenAnswer(call -> {
            // Copies the text's bytes into the agent's buffer; the length equals the byte count
            // for these ASCII texts.
            System.arraycopy(bytes(text), 0, call.getArgument(0), 0, text.length());
            return text.length();
        });
        return data;
    }

    @Test
    public void onRestoreWritesEachEntityRecordsTheStateAndTellsTheEngine() throws Exception {
        GoogleBackup backup = GoogleBackup.GetInstance();
        // With no external files dir, a restore writes only the internal Default copy.
        backup.onRestore(entities("save1", "one"), 1, open("new", ParcelFileDescriptor.MODE_WRITE_ONLY));
        assertArrayEquals(bytes("one"), Files.readAllBytes(new File(internal, "save1").toPath()));
        assertFalse(new File(externalFiles, "Default").exists());

        // Once the external files dir exists, restores are mirrored into its Default dir.
        externalFiles.mkdirs();
        backup.onRestore(entities("save2", "two"), 1, open("new", ParcelFileDescriptor.MODE_WRITE_ONLY));
        assertArrayEquals(bytes("two"), Files.readAllBytes(new File(internal, "save2").toPath()));
        assertArrayEquals(bytes("two"), Files.readAllBytes(new File(externalFiles, "Default/save2").toPath()));
        try (DataInputStream state = new DataInputStream(new FileInputStream(new File(activity.getCacheDir(), "new")))) {
            assertEquals("save2", state.readUTF());
            // The new state written by the second restore holds save2 with a time of 0.
            assertEquals(0, state.readLong());
        }
        // There is one message per restored file; the second one names the receiving object, its
        // method and the key.
        assertEquals(2, UnityPlayer.messages.size());
        assertArrayEquals(new String[] {"GoogleBackupInterface", "OnFileRestore", "save2"}, UnityPlayer.messages.get(1));
    }

    @Test
    public void setDataDirectoryReplicatesRestoredDataIntoANewExternalDir() throws Exception {
        write(internal, "save1", "one");
        File target = new File(Environment.getExternalStorageDirectory(), "Android/data/pursuit/files/Default");
        File elsewhere = new File(activity.getCacheDir(), "Default");
        GoogleBackup backup = GoogleBackup.GetInstance();
        // The first call leaves no directory in the cache dir, and the second copies save1 into
        // the new external dir.
        backup.SetDataDirectory(elsewhere.getPath());
        backup.SetDataDirectory(target.getPath());
        assertFalse(elsewhere.exists());
        assertArrayEquals(bytes("one"), Files.readAllBytes(new File(target, "save1").toPath()));
    }
}
