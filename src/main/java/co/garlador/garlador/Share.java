/*
 * Models a share that has been created: a relative link, extra data, a referral code and the
 * share's state and timestamps. Gson maps it through the SerializedName keys. The constructor
 * reduces the given link to its path, query and fragment, and buildUrl later puts them back under
 * a chosen host and base path with the referral code added. Shares sort by creation time, newest
 * first.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a share that has been created.
 */
public class Share implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    @SerializedName(value = "createdAt")
    private Date createdAt;

    @SerializedName(value = "updatedAt")
    private Date updatedAt;

    @SerializedName(value = "baseUrl")
    private String baseUrl;

    @SerializedName(value = "state")
    private ShareState state;

    @SerializedName(value = "url")
    private Uri url;

    @SerializedName(value = "data")
    private Map<String, Object> data;

    /**
     * The referral code is stored under the JSON key id, not under a key matching the field name.
     */
    @SerializedName(value = "id")
    private ReferralCode referralCode;

    @SerializedName(value = "isSubmitted")
    private boolean isSubmitted = false;

    /**
     * Only the value "fallback" has a meaning here, set by markGifFallback and tested by
     * isGifFallback.
     */
    @SerializedName(value = "gifState")
    private String gifState;

    @SerializedName(value = "mediaId")
    private String mediaId;

    /**
     * A new share starts in the SENT state with equal created and updated times. A null data map
     * becomes an empty map, so getData never returns null for shares built here.
     */
    Share(Uri url, Map<String, Object> data, ReferralCode referralCode) {
        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        this.createdAt = Utils.now();
        this.updatedAt = this.createdAt;
        this.data = data == null ? new HashMap<String, Object>() : data;
        this.normalizeUrl(url);
    }

    private void normalizeUrl(Uri url) {
        if (url == null) {
            this.url = Uri.parse("/");
            return;
        }
        try {
            // Keep only the path, query and fragment of the given URI
            final Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.encodedPath(url.getEncodedPath());
            final String query = url.getEncodedQuery();
            uriBuilder.encodedQuery(query).fragment(url.getFragment());
            this.url = uriBuilder.build();
        } catch (RuntimeException e) {
            Debugger.logThrowable(e);
            // A null link, or any runtime failure while rebuilding it, stores the root path /
            // instead.
            this.url = Uri.parse("/");
        }
    }

    public int compareByCreatedAt(Share otherShare) {
        // The arguments are reversed, so a share created earlier compares as greater and sorts
        // after newer ones. Both createdAt values must be non-null.
        return otherShare.createdAt.compareTo(this.createdAt);
    }

    Uri buildUrl(String baseUrl, String defaultPath) {
        final Uri.Builder uri = new Uri.Builder();
        uri.scheme("https");
        uri.authority(baseUrl);
        uri.encodedPath(defaultPath == null || defaultPath.isEmpty() ? "/" : defaultPath);

        // A stored path of / adds nothing, so the result stays at the default path. A leading
        // slash is stripped before appending.
        String urlPath =  this.url.getEncodedPath().equals("/") ? "" : this.url.getEncodedPath();
        if (urlPath.startsWith("/")) {
            urlPath = urlPath.substring(1);
        }
        if (!urlPath.isEmpty()) {
            uri.appendEncodedPath(urlPath);
        }
        if (this.url.getEncodedQuery() != null) {
            uri.encodedQuery(this.url.getEncodedQuery());
        }
        // The _m parameter holds the short referral string (user id followed by share id). It is
        // added only when a user id resolves, from the code itself or from stored preferences.
        if (this.referralCode.hasUserId()) {
            uri.appendQueryParameter("_m", this.referralCode.toString());
        }
        uri.fragment(this.url.getFragment());
        return uri.build();
    }

    String getReferralShareId() {
        return this.referralCode.getShareId();
    }

    void setBaseUrlFromUri(Uri url) {
        this.baseUrl = url.getHost() + url.getPath();
    }

    void setState(ShareState state) {
        this.state = state;
    }

    void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    void setCreatedAt(Date date) {
        this.createdAt = date;
    }

    void setSubmitted(boolean submitted) { isSubmitted = submitted; }

    void markGifFallback() { this.gifState = "fallback"; }

    void setMediaId(String mediaId) { this.mediaId = mediaId; }

    void setUpdatedAt(Date date) { this.updatedAt = date; }

    @Override
    public int compareTo(Object o) {
        // Any argument other than a Share throws ClassCastException.
        Share other = (Share)o;
        return this.compareByCreatedAt(other);
    }

    boolean isGifFallback() {
        return "fallback".equals(this.gifState);
    }

    String getBaseUrl() {
        return baseUrl;
    }

    @Keep
    public Date getCreatedAt() {
        return createdAt;
    }

    @Keep
    public Map<String, Object> getData() {
        return data;
    }

    @Keep
    public String getDataAsJson() {
        return ServiceLocator.getInstance().getJsonDecoder().toJson(this.data);
    }
    
    @Keep
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Keep
    public ShareState getState() {
        return state;
    }

    @Keep
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Keep
    public Uri getUrl() {
        return url;
    }

    boolean isSubmitted() { return isSubmitted; }

    String getMediaId() { return this.mediaId; }

    @Override
    public String toString() {
        // The referral code is printed in its verbose form, so the output shows both the user id
        // and the share id.
        final DateFormat isoFormat = new DateFormats();
        return String.format(
                Locale.ENGLISH,
                "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)",
                this.state,
                this.referralCode.toString(true),
                this.url,
                this.data,
                isoFormat.format(this.createdAt),
                isoFormat.format(this.updatedAt)
        );
    }
}
