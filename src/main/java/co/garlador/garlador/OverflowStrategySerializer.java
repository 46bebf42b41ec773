/*
 * Gson adapter for BaseOverflowStrategy and every subclass of it, since ServiceLocator registers
 * it as a type hierarchy adapter. A strategy is stored as an object with a "name" string and a
 * "state" element; reading it back first builds a fresh strategy from the name and then hands it
 * the stored state.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes an overflow strategy as its name and saved state, and reads it back as a new strategy of
 * that name with the state restored.
 */
class OverflowStrategySerializer
        implements JsonSerializer<BaseOverflowStrategy>, JsonDeserializer<BaseOverflowStrategy> {
    /**
     * The Android context needed to build strategies on read; the context parameters of both
     * methods are Gson's, which is why deserialize names this.context explicitly.
     */
    private final Context context;

    OverflowStrategySerializer(Context context) {
        this.context = context;
    }

    @Override
    public JsonElement serialize(BaseOverflowStrategy strategy, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        // The name must be the constant name of an OverflowStrategy, because deserialize feeds it
        // to valueOf, which throws IllegalArgumentException for any other string.
        json.addProperty("name", strategy.getName());
        json.add("state", strategy.saveState(context));
        return json;
    }

    @Override
    public BaseOverflowStrategy deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        JsonObject json = element.getAsJsonObject();
        // The strategy is built before its state is restored, so restoreState always runs on a new
        // strategy of the stored kind.
        BaseOverflowStrategy strategy = BaseOverflowStrategy.create(
                this.context, OverflowStrategy.valueOf(json.get("name").getAsString()));
        strategy.restoreState(json.getAsJsonObject("state"));
        return strategy;
    }
}
