/*
 * Holds the settings for one share; a null field means unset, and the getters fill in a default
 * message, modal title, empty recording id and the LINK strategy. createShare passes only the url
 * and data, along with the given referral code, to a Share. The three describers print raw fields.
 * toString builds a readable dump. The two writeTo overloads emit prefixed keys to a JSON object
 * or a space-separated string, reporting the data map only by its size and the fallback image only
 * by kind and file extension.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * @hide
 */
class ImmutableShareConfig implements Describable {

    String recordingId;
    String message;
    String modalTitle;
    SharingStrategy strategy;
    String fallbackImageAsset;
    Uri url;
    Integer fallbackImage;
    /**
     * May be null; the describers then report a dataSize of 0.
     */
    Map<String, Object> data;

    Share createShare(ReferralCode referralCode) {
        // Message, title, strategy and fallback image are not passed to the Share.
        return new Share(url, data, referralCode);
    }

    @Keep
    public Map<String, Object> getData() {
        return data;
    }

    @Keep
    public int getFallbackImage() {
        return fallbackImage == null ? 0 : fallbackImage;
    }

    @Keep
    public String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    @Keep
    @NonNull
    public String getMessage() {
        return message == null ? "Check out this game I'm playing!" : message;
    }

    @Keep
    @NonNull
    public String getModalTitle() {
        return modalTitle == null ? "Share GIF" : modalTitle;
    }

    @Keep
    @NonNull
    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    @Keep
    @NonNull
    public SharingStrategy getStrategy() {
        return strategy == null ? SharingStrategy.LINK : strategy;
    }

    @Keep
    public Uri getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ShareConfig(");
        // Uses the raw strategy field, so an unset strategy prints "null" rather than the LINK
        // default.
        builder
          .append("recordingId=")
          .append(recordingId)
          .append(",strategy=")
          .append(strategy == null ? "null" : strategy.name())
          .append(",fallbackImageAsset=")
          .append(fallbackImageAsset == null ? "null" : fallbackImageAsset)
          .append(",fallbackImage=")
          .append(fallbackImage)
          .append(",url=")
          .append(url == null ? "null" : url)
          .append(",data=");

        if (data == null) {
            builder.append("null");
        } else {
            builder.append("(");
            // Entries print as key=value, each followed by a comma; the last comma is dropped.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                builder.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
            }
            // The guard stops the opening parenthesis from being deleted when the map is empty,
            // which prints "()"; entries a=1 and b=2 print "(a=1,b=2)".
            if (!data.isEmpty()) {
                builder.deleteCharAt(builder.length() - 1);
            }
            builder.append(")");
        }

        builder.append(",modalTitle=");

        if (modalTitle == null) {
            builder.append("null");
        } else {
            builder.append("\"").append(modalTitle).append("\"");
        }

        builder.append(")");

        return builder.toString();
    }

    @Override
    public void writeTo(JsonObject writer, String prefix) {
        // Only the number of data entries is recorded, never their keys or values.
        writer.addProperty(prefix + ".dataSize", data == null ? 0 : data.size());

        String assetPath = getFallbackImageAsset();

        // A nonzero drawable id wins over an asset path; with neither set, no fallback key is
        // written.
        if (getFallbackImage() != 0) {
            writer.addProperty(prefix + ".fallback", "bitmap");
        } else if (assetPath != null) {
            writer.addProperty(prefix + ".fallback", "path");
            writer.addProperty(prefix + ".fallbackExt", Utils.getFileExtension(assetPath));
        }

        // message and modalTitle are raw fields, so unset values become JSON null instead of the
        // defaults; strategy goes through the getter and shows LINK when unset.
        writer.addProperty(prefix + ".message", message);
        writer.addProperty(prefix + ".modalTitle", modalTitle);
        writer.addProperty(prefix + ".strategy", getStrategy().toString());

        // The url key is left out when url is null.
        if (url != null) {
            writer.addProperty(prefix + ".url", url.toString());
        }
    }

    @Override
    public void writeTo(StringBuilder builder, String prefix) {
        String assetPath = getFallbackImageAsset();

        builder.append(prefix).append(".dataSize=").append(data == null ? 0 : data.size()).append(" ");
        // Unlike the JSON form, the fallback key is always written here and left without a value
        // when no fallback is set.
        builder.append(prefix).append(".fallback=");

        if (getFallbackImage() != 0) {
            builder.append("bitmap");
        } else if (assetPath != null) {
            builder.append("path").append(" ").append(prefix).append(".fallbackExt=").append(Utils.getFileExtension(assetPath));
        }

        builder.append(" ").append(prefix).append(".message=");
        Json.appendString(builder, message);
        builder.append(" ").append(prefix).append(".modalTitle=");
        Json.appendString(builder, modalTitle);
        builder.append(" ").append(prefix).append(".strategy=").append(getStrategy().toString());
        builder.append(" ").append(prefix).append(".url=");
        // The url key is always present in this form and gets null when url is unset.
        Json.appendString(builder, url == null ? null : url.toString());
    }
}
