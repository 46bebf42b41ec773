// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient (an
// AAR off the plain JVM): the advertising id is the plain value held here, which a test may set.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    public static volatile String advertisingId = "00000000-0000-0000-0000-000000000000";

    /**
     * Unlike Play services, this never blocks or throws, even on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(advertisingId);
    }

    /** The advertising id info as Play services hands it over. */
    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
