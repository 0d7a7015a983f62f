package com.melralia.client;

import com.melralia.client.exception.AMPSException;
import com.melralia.client.exception.AuthenticationException;
import com.melralia.client.exception.ConnectionException;
import com.melralia.client.exception.DisconnectedException;
import com.melralia.client.exception.InvalidProtocolOptionsException;
import com.melralia.client.fields.Field;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A client of the message server, connected by tcp://[user[:password]@]host:port/proto[/type]
 * with the one protocol option tcp_nodelay=true|false.
 *
 * Wire format, which the stand-in server in stubs/ speaks too: each frame is a 4-byte big-endian
 * length of what follows, then header lines "key=value\n", an empty line, and the body bytes up to
 * the frame's end. Keys: c (the command: logon, publish, delta_publish, subscribe,
 * delta_subscribe, sow, sow_and_subscribe, sow_and_delta_subscribe, ack, group_begin, group_end,
 * oof), cid, sub_id, query_id, topic, filter, options, bookmark, batch_size, top_n, orderby,
 * correlation_id, client_name, user_id, password, status (success or failure, on an ack), reason.
 *
 * The server acks each frame that carries a cid. Every other frame goes to the handler registered
 * under its sub_id, else under its query_id, on the connection's reader thread.
 */
public class Client
{
    private final String _name;
    private volatile URI _uri = null;
    private volatile Connection _connection = null;
    private volatile ClientDisconnectHandler _disconnectHandler = null;
    private volatile boolean _autoAck = false;
    private final Map<String, MessageHandler> _handlers =
        Collections.synchronizedMap(new HashMap<String, MessageHandler>());
    private final Map<String, CompletableFuture<Message>> _acks =
        Collections.synchronizedMap(new HashMap<String, CompletableFuture<Message>>());

    /**
     * One socket and the daemon thread that reads it.
     */
    private class Connection extends Thread
    {
        final Socket _socket;
        final DataOutputStream _out;
        /**
         * Set by disconnect, so that the end of the connection calls no disconnect handler.
         */
        volatile boolean _closed = false;

        Connection(Socket socket) throws IOException
        {
            super("client-reader-" + _name);
            setDaemon(true);
            _socket = socket;
            _out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public void run()
        {
            try
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
                while (true)
                {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    dispatch(decode(frame));
                }
            }
            catch (IOException e)
            {
                // the connection ended
            }
            finally
            {
                try { _socket.close(); } catch (IOException e) { }
                synchronized (_acks)
                {
                    for (CompletableFuture<Message> ack : _acks.values())
                        ack.complete(null);
                }
                ClientDisconnectHandler handler = _disconnectHandler;
                if (!_closed && handler != null)
                    handler.invoke(Client.this);
            }
        }
    }

    public Client(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public URI getURI()
    {
        return _uri;
    }

    public void setDisconnectHandler(ClientDisconnectHandler handler)
    {
        _disconnectHandler = handler;
    }

    /**
     * With auto ack, a publish that carries a bookmark is acked once its handler returns.
     */
    public void setAutoAck(boolean autoAck)
    {
        _autoAck = autoAck;
    }

    public void connect(String uri) throws ConnectionException
    {
        URI parsed;
        try
        {
            parsed = new URI(uri);
        }
        catch (URISyntaxException e)
        {
            throw new ConnectionException("Invalid URI: " + e.getMessage(), e);
        }
        if (!"tcp".equals(parsed.getScheme()) || parsed.getHost() == null || parsed.getPort() < 0)
            throw new ConnectionException("Expected tcp://[user[:password]@]host:port/proto, got scheme "
                                          + parsed.getScheme() + ", host " + parsed.getHost() + ", port " + parsed.getPort());
        boolean noDelay = false;
        if (parsed.getQuery() != null)
        {
            for (String option : parsed.getQuery().split("&"))
            {
                if (!option.equals("tcp_nodelay=true") && !option.equals("tcp_nodelay=false"))
                    throw new InvalidProtocolOptionsException("Invalid protocol option '" + option + "' in the URI.");
                noDelay = option.endsWith("true");
            }
        }
        Socket socket = new Socket();
        try
        {
            socket.setTcpNoDelay(noDelay);
            socket.connect(new InetSocketAddress(parsed.getHost(), parsed.getPort()));
            _connection = new Connection(socket);
        }
        catch (IOException e)
        {
            try { socket.close(); } catch (IOException e2) { }
            throw new ConnectionException("Unable to connect to " + parsed.getHost() + ":" + parsed.getPort() + ": " + e.getMessage(), e);
        }
        _uri = parsed;
        _connection.start();
    }

    /**
     * Logs on with the URI's password, waiting for the server's answer without limit.
     */
    public void logon() throws ConnectionException
    {
        logon(0, new DefaultAuthenticator(), null);
    }

    public void logon(long timeout, Authenticator authenticator) throws ConnectionException
    {
        logon(timeout, authenticator, null);
    }

    /**
     * Sends the client name, the user and the password that authenticator returns, with options
     * such as "pretty", and waits up to timeout ms (0: without limit) for the server's ack.
     */
    public void logon(long timeout, Authenticator authenticator, String options) throws ConnectionException
    {
        String userInfo = _uri == null ? null : _uri.getUserInfo();
        int colon = userInfo == null ? -1 : userInfo.indexOf(':');
        String user = colon < 0 ? userInfo : userInfo.substring(0, colon);
        String password = colon < 0 ? null : userInfo.substring(colon + 1);

        Message m = new Message();
        m.setCommand(Message.Command.Logon);
        m.setCommandId(CommandId.nextIdentifier());
        m.set("client_name", _name);
        m.set("user_id", user);
        m.set("password", authenticator.authenticate(user, password));
        m.setOptions(options);
        Message ack = sendAndWait(m, timeout);
        if (ack == null)
            throw new ConnectionException("No answer to logon within " + timeout + " ms.");
        if (!"success".equals(ack.get("status")))
            throw new AuthenticationException("Logon failed: " + ack.get("reason"));
    }

    public Message allocateMessage()
    {
        return new Message();
    }

    /**
     * Writes one frame and flushes it.
     */
    public void send(Message m) throws DisconnectedException
    {
        Connection c = _connection;
        if (c == null || c._socket.isClosed())
            throw new DisconnectedException("Not connected.");
        StringBuilder header = new StringBuilder("c=").append(Message.nameOf(m.getCommand())).append('\n');
        for (Map.Entry<String, String> h : m._headers.entrySet())
            header.append(h.getKey()).append('=').append(h.getValue()).append('\n');
        Field id = m.getCorrelationIdRaw();
        if (id.buffer != null)
            header.append("correlation_id=")
                  .append(new String(id.buffer, id.position, id.length, StandardCharsets.UTF_8)).append('\n');
        byte[] head = header.append('\n').toString().getBytes(StandardCharsets.UTF_8);
        Field data = m.getDataRaw();
        int bodyLength = data.buffer == null ? 0 : data.length;
        try
        {
            synchronized (c._out)
            {
                c._out.writeInt(head.length + bodyLength);
                c._out.write(head);
                if (bodyLength > 0)
                    c._out.write(data.buffer, data.position, bodyLength);
                c._out.flush();
            }
        }
        catch (IOException e)
        {
            throw new DisconnectedException("Unable to send to the server.", e);
        }
    }

    /**
     * Sends m, giving it a command id where it has none, with handler registered under its sub_id,
     * or its query_id where it has none. With a timeout above 0 it waits that many ms for the ack.
     */
    public CommandId send(MessageHandler handler, Message m, long timeout) throws AMPSException
    {
        if (m.get("cid") == null)
            m.setCommandId(CommandId.nextIdentifier());
        String subId = m.get("sub_id");
        _handlers.put(subId != null ? subId : m.get("query_id"), handler);
        if (timeout <= 0)
        {
            send(m);
        }
        else
        {
            Message ack = sendAndWait(m, timeout);
            if (ack == null)
                throw new AMPSException("No ack for command " + m.get("cid") + " within " + timeout + " ms.");
            if (!"success".equals(ack.get("status")))
                throw new AMPSException("Command failed: " + ack.get("reason"));
        }
        return new CommandId(m.get("cid"));
    }

    /**
     * Runs command under a new command id, which is its subscription id too where it has none.
     */
    public CommandId executeAsync(Command command, MessageHandler handler) throws AMPSException
    {
        Message m = command._message;
        CommandId id = CommandId.nextIdentifier();
        m.setCommandId(id);
        if (m.get("sub_id") == null)
            m.setSubId(id);
        return send(handler, m, command._timeout);
    }

    public CommandId subscribe(MessageHandler handler, String topic, String filter, long timeout) throws AMPSException
    {
        return executeAsync(new Command("subscribe").setTopic(topic).setFilter(filter).setTimeout(timeout), handler);
    }

    public CommandId deltaSubscribe(MessageHandler handler, String topic, String filter, long timeout) throws AMPSException
    {
        return executeAsync(new Command("delta_subscribe").setTopic(topic).setFilter(filter).setTimeout(timeout), handler);
    }

    /**
     * A subscription that starts from bookmark; subId may be null for a new one.
     */
    public CommandId bookmarkSubscribe(MessageHandler handler, String topic, String filter, String subId,
                                       String bookmark, String options, long timeout) throws AMPSException
    {
        Command command = new Command("subscribe").setTopic(topic).setFilter(filter)
                                                  .setBookmark(bookmark).setOptions(options).setTimeout(timeout);
        command._message.set("sub_id", subId);
        return executeAsync(command, handler);
    }

    /**
     * Closes the connection; its end calls no disconnect handler.
     */
    public void disconnect()
    {
        Connection c = _connection;
        if (c != null)
        {
            c._closed = true;
            try { c._socket.close(); } catch (IOException e) { }
        }
    }

    public void close()
    {
        disconnect();
    }

    /**
     * Sends m, which carries a cid, and waits up to timeout ms (0: without limit) for its ack:
     * null when none came in time.
     */
    private Message sendAndWait(Message m, long timeout) throws ConnectionException
    {
        String cid = m.get("cid");
        CompletableFuture<Message> ack = new CompletableFuture<Message>();
        _acks.put(cid, ack);
        try
        {
            send(m);
            Message reply = timeout > 0 ? ack.get(timeout, TimeUnit.MILLISECONDS) : ack.get();
            if (reply == null)
                throw new DisconnectedException("Disconnected while waiting for the ack of command " + cid + ".");
            return reply;
        }
        catch (TimeoutException e)
        {
            return null;
        }
        catch (InterruptedException | ExecutionException e)
        {
            throw new ConnectionException("Interrupted while waiting for the ack of command " + cid + ".", e);
        }
        finally
        {
            _acks.remove(cid);
        }
    }

    private void dispatch(Message m)
    {
        if (m.getCommand() == Message.Command.Ack)
        {
            CompletableFuture<Message> ack = _acks.get(m.get("cid"));
            if (ack != null)
                ack.complete(m);
            return;
        }
        MessageHandler handler = _handlers.get(m.get("sub_id"));
        if (handler == null)
            handler = _handlers.get(m.get("query_id"));
        if (handler == null)
            return;
        handler.invoke(m);
        if (_autoAck && m.getCommand() == Message.Command.Publish && m.get("bookmark") != null)
        {
            Message ack = new Message();
            ack.setCommand(Message.Command.Ack);
            ack.setTopic(m.get("topic"));
            ack.setBookmark(m.get("bookmark"));
            try
            {
                send(ack);
            }
            catch (DisconnectedException e)
            {
                // the reader sees the end of the connection
            }
        }
    }

    private static Message decode(byte[] frame)
    {
        Message m = new Message();
        int position = 0;
        while (frame[position] != '\n')
        {
            int end = position;
            while (frame[end] != '\n')
                ++end;
            String line = new String(frame, position, end - position, StandardCharsets.UTF_8);
            String key = line.substring(0, line.indexOf('='));
            String value = line.substring(key.length() + 1);
            if (key.equals("c"))
                m.setCommand(Message.commandOf(value));
            else if (key.equals("correlation_id"))
            {
                byte[] id = value.getBytes(StandardCharsets.UTF_8);
                m.getCorrelationIdRaw().set(id, 0, id.length);
            }
            else
                m.set(key, value);
            position = end + 1;
        }
        m.setData(frame, position + 1, frame.length - position - 1);
        return m;
    }
}
