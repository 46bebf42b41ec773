/*
 * Gson model of the reply's data object, holding the share id read from its id field.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

class ShareResponseData {
    @SerializedName(value = "id")
    String id;
}
