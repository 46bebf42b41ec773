package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the share target cache in step with installed packages: a removed package's targets are
 * dropped, an added or replaced one triggers a refresh.
 */
class PackageReceiver extends BroadcastReceiver {
    final CachedActivityManager manager;

    PackageReceiver(CachedActivityManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data URI is package:<name>, so the scheme-specific part is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            manager.removeActivitiesForPackage(packageName);
        } else {
            manager.requestRefresh(packageName);
        }
    }
}
