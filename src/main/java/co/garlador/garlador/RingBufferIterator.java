/*
 * Walks a RingBuffer's backing array from head, wrapping around by the array length, for size
 * steps.
 */
package co.garlador.garlador;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates a RingBuffer from its oldest element to its newest.
 */
final class RingBufferIterator<T> implements Iterator<T> {
    private final RingBuffer<T> ringBuffer;
    /**
     * The number of elements already returned, which is also the offset from head.
     */
    private int index = 0;

    RingBufferIterator(RingBuffer<T> ringBuffer) {
        this.ringBuffer = ringBuffer;
    }

    @Override
    public boolean hasNext() {
        return index < ringBuffer.size;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Example: with an array length of 4, head 3 and size 3, the iterator reads slots 3, 0 and
        // 1. The size is read again on each hasNext call.
        return ringBuffer.buffer[(ringBuffer.head + index++) % ringBuffer.buffer.length];
    }
}
