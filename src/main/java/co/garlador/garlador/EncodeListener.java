package co.garlador.garlador;

import android.content.Context;

import java.io.File;

/**
 * Told when an encoder has written a share's media file, so that it can be uploaded.
 */
interface EncodeListener {
    /**
     * file is the written media, and mediaType gives its format.
     */
    void onEncoded(Context context, MediaType mediaType, File file, Share share);
}
