package com.melralia.client.exception;

/**
 * The client is not connected, or the connection failed while it was used.
 */
public class DisconnectedException extends ConnectionException
{
    private static final long serialVersionUID = 1L;

    public DisconnectedException(final String msg)
    {
        super(msg);
    }

    public DisconnectedException(final String msg, final Throwable t)
    {
        super(msg, t);
    }
}
