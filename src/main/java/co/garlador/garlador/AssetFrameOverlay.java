/*
 * A frame overlay whose image comes from the app's assets at a fixed path. It records itself under
 * a caller-given prefix, either as JSON properties or as space-separated key=value pairs.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

class AssetFrameOverlay extends FrameOverlay {
    final String assetPath;

    AssetFrameOverlay(String assetPath) {
        this.assetPath = assetPath;
    }

    @Override
    InputStream openStream(Context context)
        throws IOException {
        // The caller owns the returned stream and must close it.
        return context.getAssets().open(assetPath);
    }

    @Override
    public void writeTo(JsonObject writer, String prefix) {
        // Both writeTo forms emit the same two keys: lastFrameOverlay is always "path", and
        // lastFrameOverlayExt appears only when an extension is found.
        writer.addProperty(prefix + ".lastFrameOverlay", "path");
        final String ext = Utils.getFileExtension(assetPath);
        if (ext != null) {
            writer.addProperty(prefix + ".lastFrameOverlayExt", ext);
        }
    }

    @Override
    public void writeTo(StringBuilder header, String prefix) {
        header.append(prefix);
        header.append(".lastFrameOverlay=path");
        final String ext = Utils.getFileExtension(assetPath);

        if (ext != null) {
            header.append(" ");
            header.append(prefix);
            header.append(".lastFrameOverlayExt=");
            header.append(ext);
        }
    }
}
