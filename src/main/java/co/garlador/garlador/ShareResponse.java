package co.garlador.garlador;

class ShareResponse {
    @JsonField(name = "data")
    private ShareResponseData data;

    /**
     * The id inside data, or null when the response has no data object.
     */
    public String getData() {
        return data != null ? data.id : null;
    }
}
