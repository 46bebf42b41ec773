package co.garlador.garlador;

import java.util.List;

/**
 * Hears the share behaviours the backend sent.
 */
interface BehaviorListener {
    /**
     * behaviors is null when the fetch failed.
     */
    void onShareBehaviorsReceived(List<ShareBehavior> behaviors);
}
