package com.melralia.client;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Names a command, subscription or query on the wire.
 */
public class CommandId
{
    private static final AtomicLong _last = new AtomicLong();
    private final String _id;

    CommandId(String id)
    {
        _id = id;
    }

    /**
     * A new id, unique in this process, each call.
     */
    public static CommandId nextIdentifier()
    {
        return new CommandId(Long.toString(_last.incrementAndGet()));
    }

    public String toString()
    {
        return _id;
    }
}
