/*
 * Static byte helpers: byte-order swaps, an array bounds check, a UTF-8 charset, rethrowing any
 * Throwable undeclared, and a byte range comparison.
 */
package co.garlador.garlador;

import java.nio.charset.Charset;

final class ByteUtils {
    public static final int swapInt(int v) {
        // Reverses byte order, for example 0x11223344 becomes 0x44332211.
        return (v >>> 24) | (v << 24) | (v << 8 & 0x00FF0000) | (v >> 8 & 0x0000FF00);
    }

    public static final short swapShort(short v) {
        // Masking stops sign extension, so (short)0x1234 becomes 0x3412.
        final int unsigned = v & 0xffff;
        return (short) ((unsigned & 0xff) << 8 | (unsigned & 0xff00) >>> 8);
    }

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // OR-ing offset and count is negative if either one is; comparing arrayLength - offset
        // avoids overflow in offset + count.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s", arrayLength, offset, count));
        }
    }

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static void sneakyThrow(Throwable throwable) {
        ByteUtils.sneakyRethrow(throwable);
        // Never reached, because sneakyRethrow always throws.
        throw null;
    }

    private static <T extends Throwable> void sneakyRethrow(Throwable throwable) throws T {
        // The cast to T is erased, so a checked exception passes through without a throws clause.
        throw (T) throwable;
    }

    public static boolean rangeEquals(byte[] left, int leftOffset, byte[] right, int rightOffset, int byteCount) {
        // There is no bounds check here; a byteCount of 0 returns true.
        for (int i = 0; i < byteCount; i++) {
            if (left[leftOffset + i] != right[rightOffset + i]) return false;
        }
        return true;
    }
}
