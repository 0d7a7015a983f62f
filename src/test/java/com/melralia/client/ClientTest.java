/*
 * This test checks that connect rejects any URI query option other than tcp_nodelay=true|false,
 * even when a valid one comes first, before a socket is opened.
 */
package com.melralia.client;

import com.melralia.client.exception.InvalidProtocolOptionsException;

import org.junit.Test;

public class ClientTest
{
    @Test(expected = InvalidProtocolOptionsException.class)
    public void connectRefusesAnUnknownUriOption() throws Exception
    {
        new Client("test").connect("tcp://user@127.0.0.1:1/amps?tcp_nodelay=true&compress=yes");
    }
}
