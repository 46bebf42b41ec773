/*
 * Turns a Share into a JSON object for Gson and builds a Share back from one. parseShare needs
 * either an id, which it parses into a referral code through the ReferralManager taken from the
 * ServiceLocator at construction, or a bare shareId. Every other property is optional and is
 * applied with a setter only when present. serialize writes the key that matches the code, id or
 * shareId, so the two methods round-trip. Dates go through the shared DateFormats format, and
 * state and data go through the Gson context.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonDeserializer, JsonSerializer<Share> {

    /**
     * Fetched once in the constructor, so the ServiceLocator must already hold a ReferralManager
     * when this serializer is built. It is used only to turn stored id strings back into referral
     * codes.
     */
    private final ReferralManager codeStore;

    ShareSerializer() {
        this.codeStore = ServiceLocator.getInstance().getReferralManager();
    }

    @Override
    public Object deserialize(
            final JsonElement json,
            final Type type,
            final JsonDeserializationContext context) throws JsonParseException {
        return this.parseShare(json, type, context);
    }

    public Share parseShare(
            final JsonElement json,
            final Type type,
            final JsonDeserializationContext context) throws JsonParseException {
        // One format instance is fetched per call and reused for both createdAt and updatedAt.
        SimpleDateFormat dateFormat = DateFormats.getFormat();

        JsonObject jsonObject = json.getAsJsonObject();

        // A missing url becomes "/", so Uri.parse always gets a string. A url that is not a JSON
        // primitive makes getAsJsonPrimitive throw IllegalStateException.
        String url = (jsonObject.get("url") != null)
                ? jsonObject.get("url").getAsJsonPrimitive().getAsString()
                : "/";

        // The map starts empty, so a share without data still gets a non-null map. A data value
        // that is not a JSON object makes getAsJsonObject throw.
        Map<String, Object> data = new HashMap<String, Object>();
        if (jsonObject.get("data") != null) {
            JsonObject objData = jsonObject.get("data").getAsJsonObject();
            data = context.deserialize(objData, mapType);
        }
        ReferralCode referralCode;
        // id wins when both keys are present: a full code string is parsed by the ReferralManager.
        // Otherwise the bare shareId becomes a code with a null user id, so {"shareId":"abc"}
        // yields new ReferralCode(null, "abc").
        if (jsonObject.get("id") != null) {
            String shareId = jsonObject.get("id").getAsJsonPrimitive().getAsString();
            referralCode = this.codeStore.parseReferralCode(shareId);
        } else {
            JsonElement elem = jsonObject.get("shareId");
            if (elem != null) {
                String shareId = elem.getAsJsonPrimitive().getAsString();
                referralCode = new ReferralCode(null, shareId);
            } else {
                throw new JsonParseException("Serialized share missing one of the required properties id or shareId");
            }
        }

        Share share = new Share(Uri.parse(url), data, referralCode);

        if (jsonObject.get("state") != null) {
            share.setState(context.<ShareState>deserialize(jsonObject.get("state"), ShareState.class));
        }

        if (jsonObject.get("createdAt") != null && !jsonObject.get("createdAt").isJsonNull()) {
            // This parse takes a ParsePosition and returns null on unparseable text instead of
            // throwing; such a date keeps the share's own, since sorting needs a date.
            Date createdAt = dateFormat.parse(
                    jsonObject.get("createdAt").getAsJsonPrimitive().getAsString(),
                    new ParsePosition(0));
            if (createdAt != null) { share.setCreatedAt(createdAt); }
        }

        // Same rule as createdAt: an explicit JSON null or unparseable text leaves the Share's own
        // updatedAt in place.
        if (jsonObject.get("updatedAt") != null && !jsonObject.get("updatedAt").isJsonNull()) {
            Date updatedAt = dateFormat.parse(
                    jsonObject.get("updatedAt").getAsJsonPrimitive().getAsString(),
                    new ParsePosition(0));
            if (updatedAt != null) { share.setUpdatedAt(updatedAt); }
        }

        if (jsonObject.get("isSubmitted") != null) {
            share.setSubmitted(jsonObject.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
        }

        // Only the key's presence counts, so any gifState value, including the "fallback" that
        // serialize writes, marks the share as a GIF fallback.
        if (jsonObject.get("gifState") != null) {
            share.markGifFallback();
        }

        if (jsonObject.get("mediaId") != null) {
            share.setMediaId(jsonObject.get("mediaId").getAsString());
        }

        JsonElement baseUrl = jsonObject.get("baseUrl");
        if (baseUrl != null) {
            share.setBaseUrl(baseUrl.getAsString());
        }

        return share;
    }

    @Override
    public JsonElement serialize(
            final Share share,
            final Type type,
            final JsonSerializationContext context) {
        SimpleDateFormat dateFormat = DateFormats.getFormat();
        JsonObject jsonObject = new JsonObject();

        // A code with a user id is stored whole under id, and parseShare sends it back through
        // parseReferralCode. Without a user id only the share id is kept, under shareId.
        JsonPrimitive referralCodeJson;
        String referralCodeKey;
        ReferralCode referralCode = share.getReferralCode();
        if (referralCode.hasUserId()) {
            referralCodeJson = new JsonPrimitive(referralCode.toString());
            referralCodeKey = "id";
        } else {
            referralCodeJson = new JsonPrimitive(referralCode.getShareId());
            referralCodeKey = "shareId";
        }
        jsonObject.add(referralCodeKey, referralCodeJson);

        jsonObject.add("url", new JsonPrimitive(share.getUrl().toString()));

        jsonObject.add("state", context.serialize(
                share.getState(),
                ShareState.class));

        // isSubmitted and state are always written, so a reloaded share keeps its submitted flag.
        jsonObject.add("isSubmitted", new JsonPrimitive(share.isSubmitted()));

        // Null dates are written as explicit JSON nulls, which parseShare reads as absent.
        jsonObject.add("createdAt", share.getCreatedAt() != null
                ? new JsonPrimitive(dateFormat.format(share.getCreatedAt()))
                : JsonNull.INSTANCE);

        jsonObject.add("updatedAt", share.getUpdatedAt() != null
                ? new JsonPrimitive(dateFormat.format(share.getUpdatedAt()))
                : JsonNull.INSTANCE);

        // gifState is written only when true, because parseShare treats any present gifState as
        // true and a written false would come back as a fallback.
        if (share.isGifFallback()) {
            jsonObject.add("gifState", new JsonPrimitive("fallback"));
        }

        // mediaId and baseUrl are left out when null rather than written as JSON null. parseShare
        // reads them with getAsString, which a JsonNull would not support.
        if (share.getMediaId() != null) {
            jsonObject.add("mediaId", new JsonPrimitive(share.getMediaId()));
        }

        jsonObject.add("data", context.serialize(share.getData()));

        String baseUrl = share.getBaseUrl();
        if (baseUrl != null) {
            jsonObject.add("baseUrl", new JsonPrimitive(baseUrl));
        }

        return jsonObject;
    }

    /**
     * Type token for the data map, built once from MapTypeToken and passed to the context in
     * parseShare.
     */
    static final Type mapType = new MapTypeToken().getType();
}
