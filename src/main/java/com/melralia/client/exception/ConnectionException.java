package com.melralia.client.exception;

/**
 * A connection could not be made, logged on or kept.
 */
public class ConnectionException extends AMPSException
{
    private static final long serialVersionUID = 1L;

    public ConnectionException(final String msg)
    {
        super(msg);
    }

    public ConnectionException(final Throwable t)
    {
        super(t);
    }

    public ConnectionException(final String msg, final Throwable t)
    {
        super(msg, t);
    }
}
