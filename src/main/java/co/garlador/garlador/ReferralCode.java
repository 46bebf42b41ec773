package co.garlador.garlador;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.Locale;

/**
 * A simple class representing a user id and a share id.
 */
public class ReferralCode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userId;
    private final String shareId;

    ReferralCode(String userId, String shareId) {
        // User ids that are null or shorter than 8 characters are dropped. resolveUserId then
        // falls back to the stored preference.
        this.userId = userId != null && userId.length() >= 8 ? userId : null;
        this.shareId = shareId;
    }

    private String resolveUserId() {
        if (userId != null) {
            return userId;
        } else {
            // Read from preferences on every call, so a value stored after construction is picked
            // up.
            return ServiceLocator.getInstance().getPreferences().getString("garlador-referral-link", null);
        }
    }

    boolean hasUserId() { return resolveUserId() != null; }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || ReferralCode.class != o.getClass()) {
            return false;
        }
        final ReferralCode that = (ReferralCode) o;
        // Equality and hashCode both use the short toString, so they agree. Both depend on the
        // preference value at call time.
        return this.toString().equals(that.toString());
    }

    @Keep
    public String getShareId() {
        return shareId == null? "" : shareId;
    }

    @Keep
    public String getUserId() {
        try {
            String userId = resolveUserId();
            return userId != null ? userId : "";
        } catch (RuntimeException e) {
            Debugger.logThrowable(e);
            return "";
        }
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Returns a human readable string representation of the instance
     * @param verbose whether the output should have a lot of detail or not
     * @return a detailed string literal of the referral code instance if verbose is true, otherwise only short format
     */
    @Keep
    public String toString(boolean verbose) {
        if (!verbose) {
            // User id followed directly by share id, with no separator. Share.buildUrl sends this
            // as the _m query parameter.
            return getUserId() + this.getShareId();
        }
        return String.format(
                Locale.ENGLISH,
                "ReferralCode(userId=\"%s\", shareId=\"%s\")",
                this.getUserId(),
                this.getShareId()
        );
    }
}
