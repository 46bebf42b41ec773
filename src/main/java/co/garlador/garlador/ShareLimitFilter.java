package co.garlador.garlador;

/**
 * Stateful filter implementation which accepts first 25 shares and discards
 * the rest.
 */
class ShareLimitFilter implements Garlador.ShareFilter {
    final SharingManager manager;
    /**
     * Not synchronized; concurrent accept calls can miscount.
     */
    int count;

    ShareLimitFilter(SharingManager sharingManager) {
        this.manager = sharingManager;
        count = 0;
    }

    @Override
    public boolean accept(Share share) {
        // The count keeps growing after the limit, so once 25 shares pass, every later share is
        // rejected.
        boolean accept = count < 25;
        count++;
        return accept;
    }
}
