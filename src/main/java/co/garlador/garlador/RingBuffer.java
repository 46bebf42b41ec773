package co.garlador.garlador;

import java.util.Iterator;

/**
 * Iterable ring buffer with fixed capacity. Inserting into a full buffer
 * replaces the oldest inserted item.
 */
final class RingBuffer<T> implements Iterable<T> {

    int size = 0;
    int head = 0;
    private int tail = 0;
    final T[] buffer;

    @SuppressWarnings("unchecked")
    RingBuffer(int capacity) {
        buffer = (T[]) new Object[capacity];
    }

    /**
     * Appends the provided element to the ringbuffer, possibly removing the
     * oldest element if the buffer is full.
     */
    public void add(T element) {
        // When full, tail equals head, so this write overwrites the oldest element and head moves
        // past it. Capacity 3 after adding a,b,c,d holds b,c,d.
        buffer[tail] = element;
        tail = (tail + 1) % buffer.length;

        if (size == buffer.length) {
            head = (head + 1) % buffer.length;
        }

        size = Math.min(size + 1, buffer.length);
    }

    boolean isEmpty() {
        return size == 0;
    }

    public int getSize() {
        return size;
    }

    /**
     * Removes and returns the oldest element in the ringbuffer, or throws a
     * RuntimeException if the buffer is empty.
     */
    T remove() {
        // Throws on empty instead of returning null, since null may be a stored element.
        if (isEmpty()) {
            throw new RuntimeException("Ring buffer underflow");
        }
        T removed = buffer[head];
        buffer[head] = null;
        size--;
        head = (head + 1) % buffer.length;

        return removed;
    }

    @SuppressWarnings("unchecked")
    T[] toArray() {
        // Result is a plain Object array; the unchecked cast fails if a caller stores it in a
        // typed array variable.
        Object[] result = new Object[size];
        int i = 0;
        for (T element : this) {
            result[i++] = element;
        }
        return (T[]) result;
    }

    public Iterator<T> iterator() {
        return new RingBufferIterator<T>(this);
    }
}
