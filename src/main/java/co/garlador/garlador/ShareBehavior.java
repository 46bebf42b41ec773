package co.garlador.garlador;

import java.util.Map;

/**
 * One server share behaviour: the scores (package/activity key to score) for one strategy.
 */
class ShareBehavior {
    /**
     * Filled in by Gson; a field missing from the answer stays null.
     */
    InternalShareStrategy strategy;
    Map<String, Integer> behaviors;
}
