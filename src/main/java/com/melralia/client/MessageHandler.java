package com.melralia.client;

/**
 * Receives the messages of a subscription or query, on the client's reader thread.
 */
public interface MessageHandler
{
    void invoke(Message message);
}
