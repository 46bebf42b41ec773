/*
 * Represents a deep-link event: a type, a first-session flag and a data map that holds the link's
 * url and referral code. parseLink rebuilds a Uri's path, query and fragment into one relative url
 * without the _m parameter, and passes that parameter's value to a ReferralCodeParser. The
 * constructor copies the resulting ParsedLink into the map, and the getters read keys back with
 * casts.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event implements Serializable {
  @SerializedName(value = "data") private final Map<String, Object> data;
  @SerializedName(value = "isFirstSession") private final boolean firstSession;
  /**
   * Neither createdAt nor share is set by the constructor, so on an Event built here both stay
   * null.
   */
  @SerializedName(value = "createdAt") private Date createdAt;
  @SerializedName(value = "share") private Share share;
  @SerializedName(value = "type") @Keep public final EventType type;

  Event(EventType type, boolean firstSession, ParsedLink deepLink) {
    this.type = type;
    this.firstSession = firstSession;
    this.data = new HashMap<>();
    this.data.put("url", deepLink.url);
    this.data.put("referralCode", deepLink.referralCode);
  }

  /**
   * Worked case: an https Uri with segments [x, shop, item] and query _m=AB12&y=1 builds
   * /shop/item?_m=AB12&y=1. The first replaceFirst drops ?_m=AB12, giving /shop/item&y=1, and the
   * second turns the first & that comes before any ? into ?, giving /shop/item?y=1. The referral
   * code is read from the Uri's own query, not from the rebuilt string.
   */
  static ParsedLink parseLink(Uri uri, ReferralCodeParser referralCodeParser) {
    StringBuilder url = new StringBuilder();
    String scheme = uri.getScheme();
    boolean startsWithHost = scheme != null && scheme.equals("https");
    List<String> pathParts = uri.getPathSegments();
    // It's an edge case when url has no path.
    if (pathParts.size() <= (startsWithHost ? 1 : 0)) {
      url.append("/");
    }

    // For https links the first path segment is skipped.
    boolean firstPath = startsWithHost;
    for (String component : pathParts) {
      if (firstPath) {
        firstPath = false;
        continue;
      }

      url.append("/");
      url.append(component);
    }

    String query = uri.getQuery();
    if (query != null) {
      url.append("?");
      url.append(query);
    }

    String fragment = uri.getFragment();
    if (fragment != null) {
      url.append("#");
      url.append(fragment);
    }

    String processedUrl =
        url.toString().replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "").replaceFirst("^([^?]*)&", "$1?");
    String code = uri.getQueryParameter("_m");

    return new ParsedLink(processedUrl, referralCodeParser.parseReferralCode(code));
  }

  @Keep
  public Share getShare() {
    return this.share;
  }

  @Keep
  public Map<String, Object> getData() {
    return this.data;
  }

  @Keep
  public String getReceiverUserId() {
    // The constructor stores only url and referralCode, so this and getSenderUserId return null
    // unless the map was filled some other way.
    return (String) this.getData().get("receiverUserId");
  }

  @Keep
  public String getSenderUserId() {
    return (String) this.getData().get("senderUserId");
  }

  @Keep
  public ReferralCode getReferralCode() {
    return (ReferralCode) this.getData().get("referralCode");
  }

  @Keep
  public String getUrl() {
    String url = (String) this.getData().get("url");

    if (url == null) {
      return "/";
    }

    return url;
  }

  @Keep
  public boolean isFirstSession() {
    if (this.type == EventType.LINK_CLICKED) {
      Debugger.warnFormatted(
          "Event.isFirstSession() is always false for LINK_CLICKED events, this is only useful for "
              + "SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED");
      return false;
    }

    return this.firstSession;
  }

  @Keep
  public Date getCreatedAt() {
    return this.createdAt;
  }

  @Override
  public String toString() {
    return "Event{"
        + "type="
        + this.type
        + ", data="
        + this.data
        + ", firstSession="
        + this.firstSession
        + ", createdAt="
        + this.createdAt
        + ", share="
        + this.share
        + '}';
  }

  static class ParsedLink {
    final String url;
    final ReferralCode referralCode;

    ParsedLink(String url, ReferralCode referralCode) {
      this.url = url;
      this.referralCode = referralCode;
    }
  }
}
