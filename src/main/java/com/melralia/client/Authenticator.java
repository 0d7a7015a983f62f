package com.melralia.client;

import com.melralia.client.exception.AuthenticationException;

/**
 * Called by logon for the password to send.
 */
public interface Authenticator
{
    String authenticate(String userName, String password) throws AuthenticationException;
}
