/*
 * Converts a Recording to and from a Gson JSON object. Gson calls serialize to write the target
 * settings, overlay, size, finish date and media id. On the way back, deserialize rebuilds a
 * RecordingConfig through its public setters, builds a Recording from it, and then restores the
 * recorded values. Dates go both ways through the format from DateFormats.getFormat().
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
import java.text.ParsePosition;
import java.util.Date;

class RecordingSerializer implements JsonDeserializer, JsonSerializer<Recording> {
    /**
     * Returns null when the field is absent, so a recording written without a finish date reads
     * back with none.
     */
    private Date readDate(JsonObject json, String field)  {
        final JsonElement jsonElement = json.get(field);
        if (jsonElement == null) { return null; }

        final String dateStr = jsonElement.getAsString();
        if (dateStr == null) { return null; }

        // Parses from the start of the string; a parse failure gives a null date.
        return DateFormats.getFormat().parse(dateStr, new ParsePosition(0));
    }

    /**
     * The fields identifier, targetFrameRate, lastFrameDelay, maxFrames, targetPlaybackFrameRate,
     * peakLocation, frameRate, width and height must all be present. For a missing one, json.get
     * returns null and the chained accessor throws.
     */
    public Recording deserializeRecording(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        JsonObject json = jsonElement.getAsJsonObject();
        final RecordingConfig config = new RecordingConfig();
        final BaseOverflowStrategy strategy = context.deserialize(json.get("overflowStrategy"), BaseOverflowStrategy.class);
        final Rect cropRect = context.deserialize(json.get("cropRect"), Rect.class);
        // frameRate is set before playbackFrameRate on purpose. frameRate derives a playback rate,
        // and the later playbackFrameRate call overwrites it with the stored value. The setters
        // also clamp what they read, for example a stored maxFrames of 0 comes back as 1.
        config.setOverflowStrategy(strategy)
                .id(json.get("identifier").getAsString())
                .setCropRect(cropRect)
                .frameRate(json.get("targetFrameRate").getAsInt())
                .lastFrameDelay(json.get("lastFrameDelay").getAsInt())
                .maxFrames(json.get("maxFrames").getAsInt())
                .playbackFrameRate(json.get("targetPlaybackFrameRate").getAsInt())
                .peakLocation(json.get("peakLocation").getAsDouble());

        // Only one overlay source is used, tried in this order: an asset path, then a resource id,
        // where 0 means no overlay, then a serialized FrameOverlay. serialize writes only the last
        // form.
        if (json.has("lastFrameOverlayUrl")) {
            config.lastFrameOverlayAsset(json.get("lastFrameOverlayUrl").getAsString());
        } else if (json.has("lastFrameOverlayImage")) {
            int lastFrameOverlayId = json.get("lastFrameOverlayImage").getAsInt();
            if (lastFrameOverlayId != 0) {
                config.lastFrameOverlay(lastFrameOverlayId);
            }
        } else if (json.has("lastFrameOverlay")) {
            FrameOverlay lastFrameOverlay = context.deserialize(json.get("lastFrameOverlay"), FrameOverlay.class);
            config.setLastFrameOverlay(lastFrameOverlay);
        }

        final Recording recording = new Recording(config, false);
        // The recorded frame rate is stored under frameRate, apart from the requested rate under
        // targetFrameRate, and is restored after construction.
        recording.setRecordedFrameRate(json.get("frameRate").getAsInt());

        // mediaId is optional on read, so JSON without that key leaves the recording's media id
        // unset.
        if (json.has("mediaId")) {
            recording.setMediaId(json.get("mediaId").getAsString());
        }

        recording.setSize(json.get("width").getAsInt(), json.get("height").getAsInt());
        recording.setDateFinished(readDate(json, "dateFinished"));
        return recording;
    }

    @Override
    public JsonElement serialize(Recording recording, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();

        // The declared type BaseOverflowStrategy matches the type deserializeRecording asks the
        // context for, so both directions use the same adapter.
        json.add("overflowStrategy", context.serialize(recording.getOverflowStrategy(), BaseOverflowStrategy.class));
        json.add("cropRect", context.serialize(recording.getCropRect()));
        json.addProperty("identifier", recording.getId());
        json.addProperty("targetFrameRate", recording.getTargetFrameRate());
        json.addProperty("lastFrameDelay", recording.getLastFrameDelay());
        json.addProperty("targetPlaybackFrameRate", recording.getPlaybackFrameRate());
        json.addProperty("maxFrames", recording.getMaxFrames());
        json.addProperty("width", recording.getWidth());
        json.addProperty("height", recording.getHeight());
        Date date = recording.getDateFinished();
        if (date != null) {
            json.addProperty("dateFinished", DateFormats.getFormat().format(date));
        }
        json.addProperty("peakLocation", recording.getPeakLocation());
        final FrameOverlay lastFrameOverlay = recording.getLastFrameOverlay();
        if (lastFrameOverlay != null) {
            json.add("lastFrameOverlay", context.serialize(lastFrameOverlay));
        }
        json.addProperty("frameRate", recording.getFrameRate());
        json.addProperty("mediaId", recording.getMediaId());
        return json;
    }

    /**
     * The raw JsonDeserializer interface returns Object, so this only forwards to the typed
     * method.
     */
    @Override
    public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        return deserializeRecording(jsonElement, type, context);
    }
}
