package co.garlador.garlador;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra configuration properties collected by ConfigBuilder.
 */
public class PropertyBag {
    /**
     * A HashMap, so the order in which properties were added is not kept.
     */
    final Map<String, String> map = new HashMap<String, String>();
}
