package co.garlador.garlador;

/**
 * Hears which share target (package and activity) the user chose.
 */
interface ChannelListener {
    /**
     * Both names together identify the target, as the keys of ActivityCache do.
     */
    void onChannelSelected(String packageName, String activityName);
}
