/*
 * Holds an immutable name and value; Utils.normalizeDeepLink returns one for a recognized deep
 * link.
 */
package co.garlador.garlador;

class NameValuePair {
    final String name;
    final String value;

    NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
