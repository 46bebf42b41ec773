/*
 * Queued with the time it was created, this task has SharingManager build the chooser intent from
 * the share config, base URL, target packages and Gmail extras, then starts that intent from the
 * given activity. The whole run is one debug action, which the finally block closes whatever
 * happens.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Builds the share on the share thread and starts ShareActivity with its chooser; a failure
 * clears the share-in-progress flag.
 */
class ShareStartTask implements Runnable {
    final SharingManager manager;
    final long startNanos;
    final ImmutableShareConfig config;
    final Uri baseUrl;
    final String[] targetPackages;
    final Bundle gmailExtras;
    final Activity activity;

    ShareStartTask(SharingManager manager, long startNanos, ImmutableShareConfig config, Uri baseUrl,
                   String[] targetPackages, Bundle gmailExtras, Activity activity) {
        this.manager = manager;
        this.startNanos = startNanos;
        this.config = config;
        this.baseUrl = baseUrl;
        this.targetPackages = targetPackages;
        this.gmailExtras = gmailExtras;
        this.activity = activity;
    }

    @Override
    public void run() {
        Debugger.startMediumPriorityAction("share");
        try {
            // Measures how long the task waited in the queue since startNanos was taken.
            Debugger.recordQueueWait(startNanos);
            Intent intent = manager.createShareIntent(config, baseUrl, targetPackages, gmailExtras);
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            Debugger.logThrowable(e);
            // Only runtime failures are caught here; when one happens the share never began, so
            // the flag is cleared before the action closes.
            SharingManager.resetShareInProgress();
        } finally {
            Debugger.finishAction();
        }
    }
}
