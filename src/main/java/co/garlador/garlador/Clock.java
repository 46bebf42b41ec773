package co.garlador.garlador;

/**
 * The SDK's clock: the system time shifted by the local time offset, which is kept across
 * sessions in the preferences.
 */
final class Clock {
    /**
     * Volatile, so an offset set on one thread is seen everywhere. A negative offset of -500 reads
     * half a second earlier.
     */
    private static volatile long localTimeOffset;

    private Clock() {
    }

    static long currentTimeMillis() {
        return System.currentTimeMillis() + localTimeOffset;
    }

    static long getLocalTimeOffset() {
        return localTimeOffset;
    }

    static void setLocalTimeOffset(long offset) {
        localTimeOffset = offset;
    }
}
