package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * Posted behind an encoder's queued work; counts the latch down once that work has run.
 */
class EncoderCallback implements Runnable {
    private final CountDownLatch latch;

    EncoderCallback(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        // The handler runs tasks in order, so reaching this means all earlier work is done.
        latch.countDown();
    }
}
