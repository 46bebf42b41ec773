/*
 * Implements BaseEventListener by logging each callback at info level under one tag, so a subclass
 * overrides only the events it handles; @Keep stops code shrinking from removing or renaming it.
 */
package co.garlador.garlador;

import android.util.Log;

import androidx.annotation.Keep;

/**
 * Base listener for Garlador events. Every event is logged by default; override the methods
 * of interest.
 */
@Keep
public abstract class EventListener implements BaseEventListener {
    private static final String TAG = "Garlador";

    @Override
    public void receivedShareOpened(ReceivedShareOpenedEvent event) {
        // Events are logged through their toString, so the log text follows each event class's own
        // format.
        Log.i(TAG, "Received share opened: " + event);
    }

    @Override
    public void sentShareOpened(SentShareOpenedEvent event) {
        Log.i(TAG, "Sent share opened: " + event);
    }

    @Override
    public void shareCompleted() {
        Log.i(TAG, "Share completed");
    }

    @Override
    public void sharePossiblyCompleted() {
        Log.i(TAG, "Share possibly completed");
    }

    @Override
    public void shareDismissed() {
        Log.i(TAG, "Share dismissed");
    }

    @Override
    public void linkClicked(LinkClickedEvent event) {
        Log.i(TAG, "Link clicked: " + event);
    }
}
