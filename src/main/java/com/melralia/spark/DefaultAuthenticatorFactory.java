/*
 * Supplies a DefaultAuthenticator for any URI string that parses, and rejects a null or malformed
 * URI with IllegalArgumentException rather than AuthenticationException.
 */
package com.melralia.spark;

import com.melralia.client.Authenticator;
import com.melralia.client.DefaultAuthenticator;
import com.melralia.client.exception.AuthenticationException;

import java.net.URI;
import java.net.URISyntaxException;

public class DefaultAuthenticatorFactory implements AuthenticatorFactory
{
    public Authenticator createAuthenticator(String uri) throws AuthenticationException
    {
        if (uri == null)
            throw new IllegalArgumentException();
        
        // validate the URI syntax only
        try
        {
            // The parsed URI is discarded, so a string such as one containing a space fails here
            // and nothing else about it is used.
            new URI(uri);
        }
        catch (URISyntaxException uriEx)
        {
            // Wraps the syntax error in an unchecked exception, which bypasses the declared
            // AuthenticationException.
            throw new IllegalArgumentException(uriEx.toString(), uriEx);
        }
        
        return new DefaultAuthenticator();
    }
}
