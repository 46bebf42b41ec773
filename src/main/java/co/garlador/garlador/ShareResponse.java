/*
 * Gson model of a share upload reply; getId reads the nested data id and returns null when the
 * data object is absent.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

class ShareResponse {
    @SerializedName(value = "data")
    private ShareResponseData data;

    public String getId() {
        return data != null ? data.id : null;
    }
}
