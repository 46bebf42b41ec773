/*
 * Gson type adapter that writes an android.net.Uri as its string form and reads it back with
 * Uri.parse, mapping null to a JSON null in both directions.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class UriTypeAdapter extends TypeAdapter<Object> {
    final UriTypeAdapterFactory factory;

    UriTypeAdapter(UriTypeAdapterFactory factory) {
        this.factory = factory;
    }

    /**
     * A JSON null token, as writeUri writes for a null Uri, reads as null.
     */
    public Uri readUri(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String s = in.nextString();
        return Uri.parse(s);
    }

    public void writeUri(JsonWriter out, Uri uri) throws IOException {
        if (uri == null) {
            out.nullValue();
        } else {
            out.value(uri.toString());
        }
    }

    /**
     * Registered for Object, so the cast throws ClassCastException for any non-null value that is
     * not a Uri.
     */
    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        Uri uri = (Uri) value;
        this.writeUri(out, uri);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        return this.readUri(in);
    }
}
