/*
 * Converts java.util.Date values to and from JSON strings for Gson, using the shared format from
 * DateFormats.getFormat. A JSON null maps to a null date in both directions. read and write only
 * delegate to the typed readDate and writeDate, and write casts its value to Date, so any non-Date
 * value throws ClassCastException.
 */
package co.garlador.garlador;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

class DateTypeAdapter extends TypeAdapter<Object> {

    @Override
    public Object read(JsonReader reader) throws IOException {
        return readDate(reader);
    }

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        writeDate(writer, (Date)value);
    }

    public Date readDate(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        DateFormats dateFormat = DateFormats.getFormat();
        // The ParsePosition overload of DateFormat.parse returns null instead of throwing when the
        // text does not parse. A malformed date string is therefore read as a null date rather
        // than failing the whole read.
        return dateFormat.parse(
                reader.nextString(),
                new ParsePosition(0));
    }

    public void writeDate(JsonWriter writer, Date value) throws IOException {
        if (value != null) {
            DateFormats dateFormat = DateFormats.getFormat();
            writer.value(dateFormat.format(value));
        } else {
            writer.nullValue();
        }
    }
}
