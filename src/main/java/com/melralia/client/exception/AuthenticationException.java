/*
 * Client.logon throws this when the ack's status is not success, with the server's reason in the
 * message.
 */
package com.melralia.client.exception;

/**
 * The server refused the logon.
 */
public class AuthenticationException extends ConnectionException
{
    private static final long serialVersionUID = 1L;

    public AuthenticationException(final String msg)
    {
        super(msg);
    }
}
