package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder for share options. mergeWith turns it into an ImmutableShareConfig.
 */
public class ShareConfig extends ImmutableShareConfig {
    @Keep
    public ShareConfig () {

    }

    /**
     * Fields of other that are non-null win over this config. Data maps are merged key by key, for
     * example this {a:1, b:2} with other {b:3} gives {a:1, b:3}.
     */
    ImmutableShareConfig mergeWith(ShareConfig other) {
        ImmutableShareConfig o = new ImmutableShareConfig();
        if (this.data != null) {
            // Copied into a fresh map so the merge never writes into either source map.
            o.data = new HashMap<>();
            o.data.putAll(this.data);
        }
        if (other == null) {
            o.recordingId = this.recordingId;
            o.fallbackImage = this.fallbackImage;
            o.fallbackImageAsset = this.fallbackImageAsset;
            o.url = this.url;
            o.strategy = this.strategy;
            o.message = this.message;
            o.modalTitle = this.modalTitle;

            return o;
        }

        o.recordingId = other.recordingId == null ? this.recordingId : other.recordingId;
        o.fallbackImage = other.fallbackImage == null ? this.fallbackImage : other.fallbackImage;
        o.fallbackImageAsset = other.fallbackImageAsset == null ? this.fallbackImageAsset : other.fallbackImageAsset;
        o.url = other.url == null ? this.url : other.url;
        o.strategy = other.strategy == null ? this.strategy : other.strategy;
        o.message = other.message == null ? this.message : other.message;
        if (other.data != null) {
            // This config had no data, so other's entries go into a new map.
            if (o.data == null) {
                o.data = new HashMap<>();
            }
            o.data.putAll(other.data);
        }
        o.modalTitle = other.modalTitle == null ? this.modalTitle : other.modalTitle;

        return o;
    }

    /**
     * Add extra data to the share.
     * Use either this or {@link #dataAsJson(String)}
     *
     * @param data The map with the data to encode.
     * @return this ShareConfig instance
     */
    @Keep
    public ShareConfig data(Map<String, Object> data) {
        // The caller's map is stored as given, so changes to it show up until a merge copies it.
        this.data = data;
        return this;
    }

    /**
     * Add extra data to the share.
     * Use either this or {@link #data(Map)}
     *
     * @param dataAsJson The json string representing the data to be encoded. Must be a valid json
     *                   object. Ex.: {@code {"key": "value"}}. Null clears the data.
     * @return this ShareConfig instance
     */
    @Keep
    public ShareConfig dataAsJson(String dataAsJson) {
        // Replaces any earlier data rather than adding to it. Null clears it.
        this.data = dataAsJson == null
                ? null
                : ServiceLocator.getInstance().getJsonDecoder().fromJson(dataAsJson, ShareSerializer.mapType);
        return this;
    }

    /**
     * Set the image to use as a fallback.
     *
     * @param resourceId The resource id of the fallback image to use.
     *                   Typically something passed in like {@code R.drawable.my_drawable}.
     * @return this ShareConfig instance
     */
    @Keep
    public ShareConfig fallbackImage(int resourceId) {
        this.fallbackImage = resourceId;
        return this;
    }

    /**
     * Set the image to use as a fallback, given as the path of an image in the app's assets.
     *
     * @param assetPath The path of the image to use.
     * @return this ShareConfig instance
     */

    @Keep
    public ShareConfig fallbackImageAsset(String assetPath) {
        this.fallbackImageAsset = assetPath;
        return this;
    }

    /**
     * Set the message to use when sharing.
     *
     * @param message The message to use when sharing.
     * @return this ShareConfig instance
     */
    @Keep
    public ShareConfig message(String message) {
        this.message = message;
        return this;
    }

    /**
     * Set the modal title, the text line at the top of the sharing screen.
     *
     * @param title The title to use when sharing.
     * @return this ShareConfig instance
     */
    @Keep
    public ShareConfig modalTitle(String title) {
        this.modalTitle = title;
        return this;
    }

    /**
     * The identifier of the recording to use. It is identified by the value
     * given to {@link RecordingConfig#id(String)}
     *
     * @param recordingId The identifier of the recording that you want to share
     * @return this ShareConfig instance
     */
    @Keep
    public ShareConfig recordingId(String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    /**
     * The strategy to use for sharing. Can be any of the values in
     * {@link SharingStrategy}.
     *
     * @param strategy The strategy to use
     * @return this ShareConfig instance
     */
    @Keep
    public ShareConfig strategy(SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /**
     * The URL to use when sharing.
     *
     * @param url The URL to use when sharing
     * @return this ShareConfig instance
     */
    @Keep
    public ShareConfig url(Uri url) {
        this.url = url;
        return this;
    }
}
