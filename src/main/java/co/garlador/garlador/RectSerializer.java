/*
 * Gson adapter that stores an android.graphics.Rect as an object with integer fields left, top,
 * right and bottom. For example, Rect(0, 10, 100, 60) is written as
 * {"left":0,"top":10,"right":100,"bottom":60} and read back to the same edges.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a Rect as its four edges and reads it back.
 */
class RectSerializer implements JsonSerializer<Rect>, JsonDeserializer<Rect> {
    @Override
    public JsonElement serialize(Rect rect, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("left", rect.left);
        json.addProperty("top", rect.top);
        json.addProperty("right", rect.right);
        json.addProperty("bottom", rect.bottom);
        return json;
    }

    @Override
    public Rect deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        JsonObject json = element.getAsJsonObject();
        // The arguments follow Rect's constructor order: left, top, right, bottom. A missing key
        // makes json.get return null, so getAsInt throws.
        return new Rect(json.get("left").getAsInt(), json.get("top").getAsInt(),
                json.get("right").getAsInt(), json.get("bottom").getAsInt());
    }
}
