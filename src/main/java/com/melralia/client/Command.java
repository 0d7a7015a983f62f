package com.melralia.client;

/**
 * A command by its wire name, built up by chaining and run by Client.executeAsync.
 */
public class Command
{
    final Message _message = new Message();
    long _timeout = 0;

    public Command(String commandName)
    {
        _message.setCommand(Message.commandOf(commandName));
    }

    public Command setTopic(String topic)
    {
        _message.setTopic(topic);
        return this;
    }

    public Command setFilter(String filter)
    {
        _message.setFilter(filter);
        return this;
    }

    /**
     * Milliseconds to wait for the server's ack; 0 does not wait.
     */
    public Command setTimeout(long timeout)
    {
        _timeout = timeout;
        return this;
    }

    public Command setOptions(String options)
    {
        _message.setOptions(options);
        return this;
    }

    public Command setBookmark(String bookmark)
    {
        _message.setBookmark(bookmark);
        return this;
    }
}
