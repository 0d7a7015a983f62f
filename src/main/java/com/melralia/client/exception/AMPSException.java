package com.melralia.client.exception;

/**
 * Base of the checked exceptions that the client throws.
 */
public class AMPSException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AMPSException(final String msg)
    {
        super(msg);
    }

    public AMPSException(final Throwable t)
    {
        super(t);
    }

    public AMPSException(final String msg, final Throwable t)
    {
        super(msg, t);
    }
}
