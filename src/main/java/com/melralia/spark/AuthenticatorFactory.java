/*
 * Declares a factory that creates an Authenticator for a connection URI.
 */
package com.melralia.spark;

import com.melralia.client.Authenticator;
import com.melralia.client.exception.AuthenticationException;

public interface AuthenticatorFactory
{
    Authenticator createAuthenticator(String uri) throws AuthenticationException;
}
