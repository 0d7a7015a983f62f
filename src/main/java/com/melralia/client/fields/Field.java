package com.melralia.client.fields;

/**
 * A view of length bytes of buffer from position on. set keeps the caller's array; it copies
 * nothing.
 */
public class Field
{
    public byte[] buffer;
    public int position;
    public int length;

    public Field()
    {
    }

    public void set(byte[] buffer, int position, int length)
    {
        this.buffer = buffer;
        this.position = position;
        this.length = length;
    }
}
