package com.melralia.client.exception;

/**
 * Specialized <code>ProtocolException</code> that indicates that a
 * URI address used when calling {@link com.melralia.client.Client#connect}
 * contained invalid protocol options.  Note that this exception is a subclass
 * of <code>ProtocolException</code> so most applications will not need to
 * catch it explicitly.
 */
public class InvalidProtocolOptionsException extends ProtocolException {
    /**
     * The default version ID used for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor that creates a new
     * <code>InvalidProtocolOptionsException</code> with a default message.
     * 
     */
    public InvalidProtocolOptionsException() {
        // The fixed message does not say which options were rejected; use the String constructor
        // when that detail is known.
        super("Invalid protocol options were used in the URI specification.");
    }

    /**
     * Constructor that creates a new <code>InvalidProtocolOptionsException</code>
     * with a custom message string.
     *
     * @param msg custom message describing what <code>ProtocolUriOptions</code>
     * were used
     */
    public InvalidProtocolOptionsException(final String msg) {
        // Being a ProtocolException subtype, this is caught by any handler for ProtocolException,
        // whichever constructor built it.
        super(msg);
    }

    /**
     * Constructor that creates a new <code>InvalidProtocolOptionsException</code>
     * wrapping an underlying exception.
     *
     * @param t the underlying throwable
     */
    public InvalidProtocolOptionsException(final Throwable t) {
        super(t);
    }

    /**
     * Constructor that creates a new <code>InvalidProtocolOptionsException</code>,
     * both wrapping an underlying exception <b>and</b> setting a custom message
     * string.
     *
     * @param msg custom message describing what <code>ProtocolUriOptions</code>
     * were used
     * @param t the underlying throwable
     */
    public InvalidProtocolOptionsException(
            final String msg,
            final Throwable t)
    {
        super(msg, t);
    }
}
