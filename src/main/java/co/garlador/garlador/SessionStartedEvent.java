/*
 * A "session-started" event whose payload carries the launch URI when there is one. A recognized
 * deep link or a bare URI with no path and no query is kept whole. Any other launch URI is cut
 * down to its scheme and host followed by /<REDACTED>.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.util.Log;

import java.util.Locale;

class SessionStartedEvent extends BaseEvent {

    private SessionStartedEvent(String token, Uri standardUri, Uri launchUri) {
        super("session-started", token);

        // Stays null when the app was not opened from a link.
        String redactedUrl = null;
        if (launchUri != null) {
            redactedUrl = redactUrl(standardUri, launchUri);
        }

        this.payload = new EventPayload(this, token, redactedUrl);
    }

    public static SessionStartedEvent create(String token, Uri standardUri, Uri launchUri) {
        return new SessionStartedEvent(token, standardUri, launchUri);
    }

    private String redactUrl(Uri standardUri, Uri uriToRedact) {
        if (uriToRedact == null) {
            return null;
        }

        NameValuePair normalizedDeeplink = Utils.normalizeDeepLink(
                standardUri,
                uriToRedact
        );

        // A link that Utils.normalizeDeepLink recognizes against the standard URI is kept whole.
        if (normalizedDeeplink != null) {
            // Recognized deep link, no redaction needed
            return uriToRedact.toString();
        }

        String scheme = uriToRedact.getScheme();
        String path = uriToRedact.getPath();
        String authority = "";

        // A URI with an empty path or only "/" and no query has nothing to hide, so it is kept.
        if ((path == null || path.equals("/") || path.equals("")) && uriToRedact.getQuery() == null) {
            return uriToRedact.toString();
        }

        if (Debugger.isDebugEnabled()) {
            Log.d("Garlador", "Redacting details from potentially sensitive url");
        }

        // A URI without a host gives an empty authority, so the result starts with the scheme
        // followed by :/// or, without a scheme, with a bare "/<REDACTED>".
        if (uriToRedact.getHost() != null) {
            authority = uriToRedact.getHost();
        }

        if (scheme == null) {
            return String.format(Locale.ENGLISH, "%s/<REDACTED>", authority);
        } else {
            return String.format(Locale.ENGLISH, "%s://%s/<REDACTED>", scheme, authority);
        }
    }
}
