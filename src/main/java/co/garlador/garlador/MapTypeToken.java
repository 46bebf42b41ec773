package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The type of a share's data map.
 */
class MapTypeToken extends TypeToken<Map<String, Object>> {
}
