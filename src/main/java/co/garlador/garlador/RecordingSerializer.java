package co.garlador.garlador;

import android.graphics.Rect;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Converts a Recording to and from JSON. Keys written in serialize must match those read in
 * deserializeRecording.
 */
class RecordingSerializer implements JsonDeserializer, JsonSerializer<Recording> {
    private Date readDate(PropertyWriter json, String field)  {
        final JsonElement jsonElement = json.getElement(field);
        // A missing dateFinished key gives a null date, matching serialize, which omits the key
        // when the date is null.
        if (jsonElement == null) { return null; }

        final String dateStr = jsonElement.getAsString();
        if (dateStr == null) { return null; }

        Date date = null;
        try {
            // IsoDates.parse may throw ParseException without declaring it
            if (false) {
                throw (ParseException) null;
            }
            // Parses from the start of the string. On a parse failure the date stays null and is
            // only logged.
            date = IsoDates.parse(dateStr, new ParsePosition(0));
        } catch (ParseException e) {
            Debugger.logDebug("Failed to parse recording date: ");
        }
        return date;
    }

    public Recording deserializeRecording(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        PropertyWriter json = jsonElement.getAsJsonObject();
        final RecordingConfig config = new RecordingConfig();
        final BaseOverflowStrategy strategy = context.deserialize(json.getElement("overflowStrategy"), BaseOverflowStrategy.class);
        final Rect cropRect = context.deserialize(json.getElement("cropRect"), Rect.class);
        // playbackFrameRate comes after frameRate in this chain so the stored target playback rate
        // overrides the one frameRate derives.
        config.setOverflowStrategy(strategy)
                .id(json.getElement("identifier").getAsString())
                .setCropRect(cropRect)
                .frameRate(json.getElement("targetFrameRate").getAsInt())
                .lastFrameDelay(json.getElement("lastFrameDelay").getAsInt())
                .maxFrames(json.getElement("maxFrames").getAsInt())
                .playbackFrameRate(json.getElement("targetPlaybackFrameRate").getAsInt())
                .peakLocation(json.getElement("peakLocation").getAsDouble());

        // Only one overlay source is applied: URL first, then resource id, then a serialized
        // overlay object.
        if (json.has("lastFrameOverlayUrl")) {
            config.lastFrameOverlayAsset(json.getElement("lastFrameOverlayUrl").getAsString());
        } else if (json.has("lastFrameOverlayImage")) {
            int lastFrameOverlayId = json.getElement("lastFrameOverlayImage").getAsInt();
            // A resource id of 0 counts as no image.
            if (lastFrameOverlayId != 0) {
                config.lastFrameOverlay(lastFrameOverlayId);
            }
        } else if (json.has("lastFrameOverlay")) {
            FrameOverlay lastFrameOverlay = context.deserialize(json.getElement("lastFrameOverlay"), FrameOverlay.class);
            config.setLastFrameOverlay(lastFrameOverlay);
        }

        final Recording recording = new Recording(config, false);
        // "frameRate" is the rate actually recorded, kept apart from "targetFrameRate", which is
        // the configured rate.
        recording.setRecordedFrameRate(json.getElement("frameRate").getAsInt());

        // Read only when the key is present.
        if (json.has("mediaId")) {
            recording.setMediaId(json.getElement("mediaId").getAsString());
        }

        recording.setSize(json.getElement("width").getAsInt(), json.getElement("height").getAsInt());
        recording.setDateFinished(readDate(json, "dateFinished"));
        return recording;
    }

    @Override
    public JsonElement serialize(Recording recording, Type type, JsonSerializationContext context) {
        PropertyWriter json = new PropertyWriter();

        json.add("overflowStrategy", context.serialize(recording.getOverflowStrategy(), BaseOverflowStrategy.class));
        json.add("cropRect", context.serialize(recording.getCropRect()));
        json.add("identifier", recording.getIdentifier());
        json.add("targetFrameRate", recording.getTargetFrameRate());
        json.add("lastFrameDelay", recording.getLastFrameDelay());
        json.add("targetPlaybackFrameRate", recording.getTargetPlaybackFrameRate());
        json.add("maxFrames", recording.getMaxFrames());
        json.add("width", recording.getWidth());
        json.add("height", recording.getHeight());
        Date date = recording.getDateFinished();
        if (date != null) {
            json.add("dateFinished", IsoDates.format(date, true));
        }
        json.add("peakLocation", recording.getPeakLocation());
        final FrameOverlay lastFrameOverlay = recording.getLastFrameOverlay();
        if (lastFrameOverlay != null) {
            json.add("lastFrameOverlay", context.serialize(lastFrameOverlay));
        }
        json.add("frameRate", recording.getFrameRate());
        json.add("mediaId", recording.getMediaId());
        return json;
    }

    /**
     * Raw-typed entry point that delegates to deserializeRecording.
     */
    @Override
    public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        return deserializeRecording(jsonElement, type, context);
    }
}
