/*
 * Round-trips a FrameOverlay through Gson as a one-key object: assetPath for an asset overlay,
 * drawable for a resource id. Reading rebuilds the overlay through the FrameOverlay factories.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a last frame overlay as its asset path or its drawable id, and reads it back.
 */
class FrameOverlaySerializer implements JsonSerializer<FrameOverlay>, JsonDeserializer<FrameOverlay> {
    @Override
    public JsonElement serialize(FrameOverlay overlay, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        if (overlay instanceof AssetFrameOverlay) {
            json.addProperty("assetPath", ((AssetFrameOverlay) overlay).assetPath);
        } else if (overlay instanceof DrawableFrameOverlay) {
            json.addProperty("drawable", ((DrawableFrameOverlay) overlay).drawable);
        }
        // Any other overlay kind is written as an empty object, which deserialize turns back into
        // null.
        return json;
    }

    @Override
    public FrameOverlay deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        JsonObject json = element.getAsJsonObject();
        // assetPath is checked first, so an object that has both keys becomes an asset overlay.
        if (json.has("assetPath")) {
            return FrameOverlay.fromAsset(json.get("assetPath").getAsString());
        } else if (json.has("drawable")) {
            return FrameOverlay.fromDrawable(json.get("drawable").getAsInt());
        }
        return null;
    }
}
