package co.garlador.garlador;

import android.net.Uri;

import java.io.IOException;

/**
 * Serializes a Uri as its string form, and writes JSON null for a null Uri.
 */
class UriTypeAdapter extends BaseTypeAdapter {
    final UriTypeAdapterFactory factory;

    UriTypeAdapter(UriTypeAdapterFactory factory) {
        this.factory = factory;
    }

    /**
     * This does not handle a JSON null token; it always reads a string.
     */
    public Uri readUri(JsonReader in) {
        String s = in.nextString();
        return Uri.parse(s);
    }

    public void writeUri(JsonStreamWriter out, Uri uri) throws IOException {
        if (uri == null) {
            out.nullValue();
        } else {
            out.value(uri.toString());
        }
    }

    @Override
    public void write(JsonStreamWriter out, Object value) throws IOException {
        // Throws ClassCastException if the value is not a Uri.
        Uri uri = (Uri) value;
        this.writeUri(out, uri);
    }

    @Override
    public Object read(JsonReader in) {
        return this.readUri(in);
    }
}
