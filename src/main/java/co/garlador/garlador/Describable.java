package co.garlador.garlador;

import com.google.gson.JsonObject;

/**
 * Something that describes itself under a key prefix, as JSON properties or as a header line.
 */
interface Describable {
    /**
     * Every key starts with the prefix, so "share" gives share.lastFrameOverlay.
     */
    void writeTo(JsonObject writer, String prefix);

    void writeTo(StringBuilder header, String prefix);
}
