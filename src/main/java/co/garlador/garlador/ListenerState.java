package co.garlador.garlador;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the handler that listener callbacks are posted to; null runs them on the calling thread.
 */
interface ListenerState {
    AtomicReference<Handler> handler = new AtomicReference<Handler>();
}
