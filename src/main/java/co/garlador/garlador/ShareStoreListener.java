package co.garlador.garlador;

import java.io.File;
import java.util.List;

/**
 * Hears of shares the backend saved and of media files to keep for a later upload.
 */
interface ShareStoreListener {
    void onSharesSaved(List<Share> shares);

    /**
     * ShareClient.retryMediaUpload calls this with media whose upload failed.
     */
    void onMediaReady(File file, Share share);
}
