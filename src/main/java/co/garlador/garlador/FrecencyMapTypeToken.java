package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The type of the stored frecency scores, keyed by package and activity.
 */
class FrecencyMapTypeToken extends TypeToken<Map<String, Long>> {
}
