package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * The app's secret from the app config: its id and key.
 */
class Secret {
    /**
     * Gson fills these from the keys "id" and "key". A missing key leaves the field null.
     */
    @SerializedName(value = "id")
    String id;

    @SerializedName(value = "key")
    String key;
}
