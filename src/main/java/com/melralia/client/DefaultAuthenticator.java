package com.melralia.client;

/**
 * Sends the password of the connection URI as given.
 */
public class DefaultAuthenticator implements Authenticator
{
    public String authenticate(String userName, String password)
    {
        return password;
    }
}
