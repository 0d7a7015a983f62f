/*
 * Checks RingBuffer's capacity and its swapping of items: put stores an item and hands back the
 * one that last filled that slot, at first a factory-made one, and returns null when the ring is
 * full.
 */
package com.melralia.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RingBufferTest
{
    @Test
    public void aFullRingRefusesUntilAnItemIsAcked() throws Exception
    {
        RingBuffer<Record> ring = new RingBuffer<Record>(4, Record::new);
        for (int i = 0; i < 3; ++i)
            ring.put(new Record());
        // A ring of 4 holds only 3, so the fourth put is refused.
        assertNull(ring.put(new Record()));
        assertEquals(3, ring.size());
        ring.peek();
        ring.ack();
        assertEquals(2, ring.size());
        assertEquals(false, ring.put(new Record()) == null);
    }

    @Test
    public void putHandsBackTheItemThatLastFilledItsSlot() throws Exception
    {
        RingBuffer<Record> ring = new RingBuffer<Record>(2, Record::new);
        Record first = new Record(), second = new Record();
        Record spare = ring.put(first);
        assertSame(first, ring.peek());
        ring.ack();
        ring.put(second);
        ring.peek();
        ring.ack();
        // Slot 0 last held first, so putting spare there returns first.
        assertSame(first, ring.put(spare));
        assertSame(spare, ring.peek());
    }
}
