package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * The kinds of Event, under the names the backend uses.
 */
public enum EventType {
    /**
     * The serialized names are the wire format, so renaming a constant does not change the JSON.
     */
    @SerializedName("link-clicked") LINK_CLICKED,
    @SerializedName("sent-share-opened") SENT_SHARE_OPENED,
    @SerializedName("received-share-opened") RECEIVED_SHARE_OPENED
}
