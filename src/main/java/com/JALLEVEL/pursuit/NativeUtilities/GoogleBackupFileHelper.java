package com.JALLEVEL.pursuit.NativeUtilities;

import android.app.backup.BackupDataOutput;
import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Backs up one file as one backup entity and remembers its last seen modification time, where -1
 * means unknown or absent.
 */
public class GoogleBackupFileHelper {
    public GoogleBackupFileHelper( Context ctx, String file ) {
        mContext = ctx;
        mFile = file;
    }

    public GoogleBackupFileHelper( Context ctx, String file, long modified ) {
        mContext = ctx;
        mFile = file;
        mLastModified = modified;
    }

    public String FilePath() { return mFile; }
    public long LastModified() { return mLastModified; }

    /**
     * The return value goes into the new backup state. It is the file's lastModified when the file
     * was written or skipped, -1 when the file is missing, and prevModified after an IOException.
     */
    public long PerformBackup( String key, BackupDataOutput data, long prevModified ) {
        byte[] buffer = null;

        // Save the file backup last modified to the helper
        java.io.File file = new java.io.File(mFile);

        if( file.exists() ){
            mLastModified = file.lastModified();
        }
        else {
            // The file does not exists so we clear the modified time.
            mLastModified = -1;
        }

        // Skips the write only when an earlier state exists and the time is unchanged; a
        // prevModified of 0 always forces a write.
        if (prevModified > 0 && file.exists() && prevModified == mLastModified) {
            return prevModified;
        }

        try {
            int size = -1;

            if (file.exists()) {
                FileInputStream instream = new FileInputStream(file);
                size = instream.available();
                buffer = new byte[size];
                instream.read(buffer);
                instream.close();
            }
            else {
                // Set the buffer to null and size to -1 such that when we write to the data output
                // buffer, we get a backup of file not found. This removes the file from the backup
                // such that restore does not find it.
                buffer = null;
                size = -1;
                prevModified = -1;
            }

            NativeUtilities.Log("HSHGoogleBackupFile", "Writing (" + size + ") bytes.");
            // A size of -1 writes a deletion header for this key, so restore no longer finds the
            // file.
            data.writeEntityHeader(key, size);

            if( size > -1 ) {
                data.writeEntityData(buffer, size);
            }

            return mLastModified;
        } catch (IOException e) {
        }

        // After an IOException the previous time is kept, so the next backup compares against it
        // again.
        return prevModified;
    }

    public String toString() {
        return mFile != null ? mFile : super.toString();
    }

    Context mContext;
    String mFile;
    long mLastModified = -1;
}
