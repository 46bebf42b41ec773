/*
 * Event carrying a clicked link's Uri and its referral code. Android's Uri is not Serializable, so
 * writeObject stores the url as a string and then the referral code, and readObject reads them
 * back in that same order.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

public final class LinkClickedEvent implements Serializable {
    private static final long serialVersionUID = 1;

    private Uri url;
    private ReferralCode referralCode;

    LinkClickedEvent(Uri url, ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    @Keep
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Keep
    public Uri getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // The referral code prints through toString(true); a null code prints as null.
        return String.format(Locale.ENGLISH, "LinkClickedEvent(url=\"%s\", referralCode=%s)", getUrl(), referralCode != null ? referralCode.toString(true) : null);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        this.url = Uri.parse((String) in.readObject());
        this.referralCode = (ReferralCode) in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Requires a non-null url, since its string form is written.
        out.writeObject(url.toString());
        out.writeObject(referralCode);
    }
}
