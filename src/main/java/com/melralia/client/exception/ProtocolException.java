package com.melralia.client.exception;

/**
 * The connection URI names a protocol, or protocol options, that the client cannot use.
 */
public class ProtocolException extends ConnectionException
{
    private static final long serialVersionUID = 1L;

    public ProtocolException(final String msg)
    {
        super(msg);
    }

    public ProtocolException(final Throwable t)
    {
        super(t);
    }

    public ProtocolException(final String msg, final Throwable t)
    {
        super(msg, t);
    }
}
