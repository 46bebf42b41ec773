/*
 * Opens the system share sheet from an intent passed in the extras and reports whether the user
 * completed the share. onCreate starts the intent with request code 0. onActivityResult passes the
 * result and the share id to the SharingManager, then resets the share-in-progress flag and closes
 * the activity. The share id is saved in the instance state, so a recreated activity can still
 * report the result without opening the share sheet a second time.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A wrapper for the share modal call that reports the share result and resets the
 * share-in-progress state when finished.
 */
public class ShareActivity extends Activity {
    /**
     * Taken from the launching intent, or from saved state after recreation, and passed along with
     * the share result.
     */
    private String shareId;

    /**
     * Static and volatile, so it can be written from outside this activity. It is reported only
     * when positive.
     */
    static volatile long endToEndShareMs;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debugger.startHighPriorityAction("share-activity-result");
        try {
            Debugger.addInt("request", requestCode);
            Debugger.addInt("code", resultCode);
            super.onActivityResult(requestCode, resultCode, data);
            // Only request code 0, the one used at launch, is handled. The finally block still
            // resets the flag and finishes the activity for any other code.
            if (requestCode != 0) {
                return;
            }

            // Any result other than RESULT_OK, including a cancelled share sheet, is reported as
            // not shared.
            boolean didShare = resultCode == RESULT_OK;

            ServiceLocator serviceLocator = ServiceLocator.getInstance(this.getApplicationContext());
            serviceLocator.getSharingManager().onShareResult(didShare, this.shareId);
        } catch (RuntimeException e) {
            Debugger.logThrowable(e);
        } finally {
            // Done in finally so the share-in-progress flag clears and the activity closes even
            // when reporting throws.
            SharingManager.resetShareInProgress();
            this.finish();
            Debugger.finishAction();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debugger.startHighPriorityAction("share-activity");
        try {
            super.onCreate(savedInstanceState);

            // The saved id means the share sheet was already opened before recreation. Opening it
            // again would show it twice, and onRestoreInstanceState supplies the id for the
            // pending result.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                Debugger.logDebug("Restored ShareActivity, no need to recreate share modal. Aborting");
                Debugger.addFlag("restored", true);
                return;
            }

            Intent intent = this.getIntent();
            Intent shareIntent = intent.getParcelableExtra("EXTRA_SHARE_INTENT");
            this.shareId = intent.getStringExtra("EXTRA_SHARE_ID");

            // Without an intent the activity closes and reports no share result.
            if (shareIntent == null) {
                Debugger.logDebug("No share intent detected, aborting");
                Debugger.addFlag("missingIntent", true);
                this.finish();
                return;
            }

            this.startActivityForResult(shareIntent, 0);

            if (ShareActivity.endToEndShareMs > 0) {
                Debugger.addElapsedMetric("endToEndShareMs", ShareActivity.endToEndShareMs);
            }

        } catch (RuntimeException e) {
            Debugger.logThrowable(e);
            this.finish();
        } finally {
            Debugger.finishAction();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        this.shareId = savedInstanceState.getString("EXTRA_SHARE_ID");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the id so onCreate can detect recreation and onRestoreInstanceState can restore
        // it.
        outState.putString("EXTRA_SHARE_ID", this.shareId);

        super.onSaveInstanceState(outState);
    }
}
