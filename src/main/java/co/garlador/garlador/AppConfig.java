/*
 * Turns an encoded configuration string into an app identifier and a secret with an id and a key.
 * The string is Base64-decoded, inflated as raw deflate data against a preset dictionary, read as
 * UTF-8 JSON, and mapped by Gson onto the private fields. The constructor is private, so instances
 * come only from parseConfig.
 */
package co.garlador.garlador;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

class AppConfig {
    private AppConfig() {
    }

    @SerializedName(value = "secret")
    private Secret secret;

    @SerializedName(value = "appIdentifier")
    private String appIdentifier;

    /**
     * Preset dictionary for the inflater; inflation only gives the right bytes if the data was
     * compressed against this same dictionary.
     */
    private static final byte[] inflateDictionary =
            Utils.toUtf8Bytes("customDomainserverPublicKeyap" + "pIdentifiersecretid\":");

    public static AppConfig parseConfig(String encodedConfig) {
        final byte[] input = Base64.decode(encodedConfig, Base64.NO_WRAP);
        // The true flag selects raw deflate with no zlib header, which is why the dictionary is
        // set before any input is written.
        final Inflater inflater = new Inflater(true);
        inflater.setDictionary(inflateDictionary);

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        InflaterOutputStream ifos = new InflaterOutputStream(os, inflater);

        final String inflatedString;
        try {
            ifos.write(input);
            inflatedString = new String(os.toByteArray(), "UTF-8");
            final AppConfig config = new Gson().fromJson(inflatedString, AppConfig.class);
            // Gson returns null for empty JSON; that case and an IOException both end in the same
            // RuntimeException.
            if (config == null) {
                throw new RuntimeException("Invalid app configuration");
            }
            return config;
        } catch (IOException e) {
            throw new RuntimeException("Invalid app configuration");
        }
    }

    /**
     * If the JSON had no "secret" object, secret is null and this getter and getSecretId throw
     * NullPointerException.
     */
    public String getSecretKey() {
        return secret.key;
    }

    public String getSecretId() {
        return secret.id;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }
}
