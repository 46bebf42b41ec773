package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * The type of a recording state file read as a plain map.
 */
class StateMapTypeToken extends TypeToken<HashMap<String, Object>> {
}
