package com.melralia.spark;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Slots are filled up front; both counters only grow, and a slot index is its count modulo _items.
 */
public class RingBuffer<T> {
    int _items;
    AtomicLong _putCount = new AtomicLong(0);
    AtomicLong _getCount = new AtomicLong(0);
    Object[] _array;
    public RingBuffer(int items, Ctor<T> construct) throws InstantiationException, IllegalAccessException {
        _items = items;
        _array = new Object[items];
        for(int i = 0; i < items; i++) {
            _array[i] = construct.newT();
        }
    }

    /**
     * Add an item to the ring buffer.
     *
     * Returns the old value over-written (which can be used as a "free
     * list"). Note: if the caller is using the ring buffer as a free list,
     * after an initial startup period the caller should always get a rotating
     * buffer. If the caller ever gets null here then it should back off and
     * try again later.
     *
     * @param item the value to store
     * @return The value that was contained in the ring buffer at that position (which can be reused) or null if the buffer is full
     */
    @SuppressWarnings("unchecked")
    public T put(T item) {
        long currentPuts;
        //prepare for put
        currentPuts = _putCount.get();
        //check constraints
        if((currentPuts - _getCount.get()) == _items - 1) { //buffer is full
            return null;
        }

        int idx = (int)(currentPuts % _items);
        T oldItem = (T)_array[idx];
        _array[idx] = item;

        //increment put count after assignment
        _putCount.incrementAndGet();
        return oldItem;
    }

    /**
     * Returns the next item in the buffer without removing it
     * @return null if no item exists in the buffer
     */
    @SuppressWarnings("unchecked")
    public T peek() {
        long currentGets = _getCount.get();
        if(currentGets == _putCount.get()) {
            return null;
        }

        return (T)_array[(int)(currentGets % _items)];
    }
    /**
     * After peeking, acknowledge it and move the pointer
     */
    public void ack(){
        // Call only after peek returned an item; otherwise the counts cross and size() goes
        // negative.
        _getCount.incrementAndGet();
    }

    /**
     * Get the number of items currently in the buffer
     * @return the size of the buffer
     */
    public int size() {
        return (int)(_putCount.get() - _getCount.get());
    }

}
