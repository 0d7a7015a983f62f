package com.melralia.client;

/**
 * Called once, on the client's reader thread, when a connection ends without close or disconnect.
 */
public interface ClientDisconnectHandler
{
    void invoke(Client client);
}
