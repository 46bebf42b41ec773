package co.garlador.garlador;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Dates are read and written using the shared format from DateFormats. Null dates are written as
 * JSON null.
 */
class DateTypeAdapter extends BaseTypeAdapter {

    @Override
    public Object read(JsonReader reader) {
        return readDate(reader);
    }

    @Override
    public void write(JsonStreamWriter writer, Object value) throws IOException {
        writeDate(writer, (Date)value);
    }

    public Date readDate(JsonReader reader) {
        DateFormats dateFormat = DateFormats.getFormat();
        // On unparseable text this yields null and does not throw.
        return dateFormat.parse(
                reader.nextString(),
                new ParsePosition(0));
    }

    public void writeDate(JsonStreamWriter writer, Date value) throws IOException {
        if (value != null) {
            DateFormats dateFormat = DateFormats.getFormat();
            writer.value(dateFormat.formatDate(value));
        } else {
            writer.nullValue();
        }
    }
}
