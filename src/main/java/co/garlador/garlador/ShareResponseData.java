package co.garlador.garlador;

/**
 * Holds only the id field that is read from the data object.
 */
class ShareResponseData {
    @JsonField(name = "id")
    String id;
}
