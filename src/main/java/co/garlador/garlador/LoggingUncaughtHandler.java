package co.garlador.garlador;

/**
 * Reports an error that escapes one of the SDK's threads to the Debugger instead of letting it
 * crash the app.
 */
class LoggingUncaughtHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Debugger.reportUncaught(throwable, thread);
    }
}
