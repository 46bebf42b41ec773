package co.garlador.garlador;

import com.google.gson.JsonPrimitive;

/**
 * Helpers for writing JSON text by hand.
 */
final class Json {
    private Json() {
    }

    /**
     * Appends s as a quoted, escaped JSON string, or null when s is null.
     */
    static void appendString(StringBuilder sb, String s) {
        sb.append(s == null ? "null" : new JsonPrimitive(s).toString());
    }
}
