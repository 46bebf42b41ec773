package co.garlador.garlador;

import java.util.Collections;
import java.util.Map;

/**
 * The built-in share behaviours (package/activity key to score) used when the server sent none.
 * They are empty: each target then keeps the flags its share queries gave it.
 */
class BehaviorKind {
    /**
     * Shared immutable maps; a put on any of them throws UnsupportedOperationException.
     */
    static final Map<String, Integer> LINK_GIF = Collections.emptyMap();
    static final Map<String, Integer> LINK_IMAGE = Collections.emptyMap();
    static final Map<String, Integer> MEDIA_GIF = Collections.emptyMap();
    static final Map<String, Integer> MEDIA_IMAGE = Collections.emptyMap();
}
