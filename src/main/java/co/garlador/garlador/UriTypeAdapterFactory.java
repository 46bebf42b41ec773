/*
 * Lets Gson read and write Uri values through UriTypeAdapter, which is given this factory.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Gives UriTypeAdapter for Uri and each of its subclasses.
 */
class UriTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The isAssignableFrom check also matches Uri subclasses, and a null return lets Gson try
        // its next factory.
        return Uri.class.isAssignableFrom(type.getRawType())
                ? (TypeAdapter<T>) new UriTypeAdapter(this)
                : null;
    }
}
