/*
 * Supplies a last frame overlay from a drawable resource id. openStream reads the resource's raw
 * bytes. Both writeTo forms describe the overlay only as a bitmap and leave out the id.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.DrawableRes;

import com.google.gson.JsonObject;

import java.io.InputStream;

/**
 * A last frame overlay read from one of the app's drawable resources.
 */
class DrawableFrameOverlay extends FrameOverlay {
    @DrawableRes
    final int drawable;

    DrawableFrameOverlay(@DrawableRes int drawable) {
        this.drawable = drawable;
    }

    @Override
    InputStream openStream(Context context) {
        // Opens the resource's bytes without decoding them. An id that does not exist makes
        // openRawResource throw Resources.NotFoundException.
        return context.getResources().openRawResource(drawable);
    }

    @Override
    public void writeTo(JsonObject writer, String prefix) {
        writer.addProperty(prefix + ".lastFrameOverlay", "bitmap");
    }

    @Override
    public void writeTo(StringBuilder header, String prefix) {
        header.append(prefix);
        header.append(".lastFrameOverlay=bitmap");
    }
}
