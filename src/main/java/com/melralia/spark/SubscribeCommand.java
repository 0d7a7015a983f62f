/*
 * Implements a command-line subscribe command: the constructor registers its options and a usage
 * example, and execute parses arguments, reconciles any protocol and message type embedded in the
 * -server value with the -proto and -type options, builds a tcp URI, connects, logs on and issues
 * a subscribe or delta_subscribe command. An inner handler prints incoming messages and also
 * serves as the disconnect handler, retrying connect, logon and subscribe. The fields uriString,
 * topic, filter and isPretty are written by execute and read by the handler during reconnects.
 * execute then waits on the handler's monitor until reconnection is abandoned, and closes the
 * client.
 */
package com.melralia.spark;

import com.melralia.client.Client;
import com.melralia.client.ClientDisconnectHandler;
import com.melralia.client.Command;
import com.melralia.client.Message;
import com.melralia.client.MessageHandler;
import com.melralia.client.exception.AMPSException;
import com.melralia.client.exception.ConnectionException;

import java.util.UUID;

public class SubscribeCommand extends SparkCommand
{
    /**
     * Set by execute before connecting and reused by the disconnect handler to rebuild the same
     * connection.
     */
    String uriString = null;
    String topic = null;
    String filter = null;
    /**
     * Selects the "pretty" logon option for both the first logon and every reconnect logon.
     */
    boolean isPretty = false;

    public SubscribeCommand(String name)
    {
        super(name);
        addOption(new CommandOption("topic", "topic to query", true));
        addOption(new CommandOption("filter", "content filter to use", false));
        addOption(new CommandOption("delta", "use delta subscription", false));
        addOption(new CommandOption("bookmark", "begin subscription from bookmark", false));
        addOption(new CommandOption("limit", "limit number of mesasages received", false));
        addOption(new CommandOption("timeout", "timeout to wait for commands to return in milliseconds", false));
        addOption(new CommandOption("pretty", "write output in a readable JSON-like text format", false));
        addOption(new CommandOption("ack", "automatically acknowledge messages from a queue", false));
        addOption(new CommandOption("backlog", "request a specific max_backlog from a queue", false));
        addOption(new CommandOption("opts", "additional options: comma separated list of\n"
                                   + "                   [oof,live,send_keys,no_empties]", false));

        StringBuilder example = new StringBuilder(1024);
        example.append("  % ./spark subscribe -proto fix -server localhost:9003 -topic Trades \\\n")
             .append("                      -filter \"/55 = 'Transport.123'\"\n\n")
             .append("    Connects to the AMPS instance listening on port 9003 using the FIX\n")
             .append("    protocol and prints incoming messages in topic 'Trades' that have tag\n")
             .append("    55 set to 'Transport.123'.");
        addExample(example.toString());
    }

    /**
     * One instance is both the message handler for the subscription and the client's disconnect
     * handler, and its monitor is what execute waits on.
     */
    private class SubscribeCommandHandler implements MessageHandler, ClientDisconnectHandler
    {
        /**
         * A limit of 0 means no limit; current counts only publish messages, not oof notices.
         */
        int limit = 0;
        int current = 0;
        int timeout = 5000;

        public SubscribeCommandHandler(int limit, int timeout)
        {
            this.limit = limit;
            this.timeout = timeout;
        }

        @Override
        public void invoke(Message message)
        {
            // The check runs before the message is handled, so with limit 3 the three publishes
            // print and the process exits when the next message of any kind arrives.
            if (limit > 0 && current >= limit)
                System.exit(0);

            switch (message.getCommand())
            {
                case Message.Command.Publish:
                    System.out.println(message.getData());
                    ++current;
                    break;
                case Message.Command.OOF:
                    System.out.println("oof: " + message.getData());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void invoke(Client client)
        {
            // Up to five attempts, one second apart; a successful resubscribe returns at once,
            // leaving execute still blocked.
            int attempts = 0;
            while (++attempts <= 5)
            {
                try {
                    System.err.println("DISCONNECTED, trying to reconnect (attempt #" + attempts + ")");
                    client.connect(uriString);
                    client.logon(timeout, createAuthenticator(uriString), isPretty? "pretty" : null);
                    // Reconnects resubscribe with only topic, filter and timeout through this
                    // handler.
                    client.subscribe(this, topic, filter, timeout);
                    return;
                } catch (AMPSException e) {
                    System.err.println("Unable to re-connect to AMPS (" + e + ").");
                    // Disconnecting after a failed attempt leaves the client ready for the next
                    // connect.
                    client.disconnect();
                    try { Thread.sleep(1000); } catch (InterruptedException e1) { }
                }
            }
            System.err.println("Unable to reestablish connection to AMPS.");
            // Reached only after all five attempts fail; wakes the wait in execute so it can close
            // the client.
            synchronized (this) { this.notifyAll(); }
        }
    }

    @Override
    void execute(String[] argv)
    {
        /* SUBSCRIBE
         * Requires topic and server.  Defaults to a timeout of 5000 (ms).
         */
        parseArgs(argv, 1);

        // With a limit of 2, "alice@host:9007" gives user "alice" and server "host:9007"; without
        // "@" the whole value is the server, and any later "@" stays in the server part.
        String userAndServer[] = options.get("server").getValue().split("@", 2);
        String server = userAndServer.length == 2 ? userAndServer[1] : userAndServer[0];
        topic = options.get("topic").getValue();
        boolean delta = options.get("delta").hasValue();
        int limit = 0;
        int backlog = 0;
        int timeout = 5000;
        boolean autoAck = options.get("ack").hasValue();
        // "host:9007/amps/json" splits into three parts (protocol amps, type json),
        // "host:9007/fix" into two (protocol fix), and "host:9007" into one.
        String path[] = server.split("/");
        String messageType = null;
        String proto = null;
        String opts = null;

        if (path.length > 1)
        {
            if (path.length > 2)
            {
                // The last two segments are taken, so any middle segments are ignored.
                messageType = path[path.length-1];
                proto = path[path.length-2];

                // If type is specified, check for conflict with the -type option
                // and make sure protocol is appropriate
                if (options.get("type").hasValue())
                {
                    if (!messageType.equals(options.get("type").getValue())) {
                        badUsage("message type specification in -server("+messageType+") does not match -type("+options.get("type").getValue()+").");
                    }
                }
                if (!options.get("proto").isDefaultValue())
                {
                    if (!proto.equals(options.get("proto").getValue())) {
                        badUsage("protocol specification in -server("+proto+") does not match -proto("+options.get("proto").getValue()+").");
                    }
                }

                // A message type in the server path is only accepted with the amps protocol.
                if (!proto.equals("amps")) {
                    badUsage("Specification of type requires protocol to be 'amps'.");
                }
            }
            else
            {
                proto = path[path.length-1];

                // If protocol is specified, make sure it is not in conflict
                // with -proto option if it was also specified
                if (!options.get("proto").isDefaultValue())
                {
                    if (!proto.equals(options.get("proto").getValue())) {
                        badUsage("protocol specification in -server("+proto+") does not match -proto("+options.get("proto").getValue()+").");
                    }
                }
            }
            // The server is cut back to host and port because the URI is rebuilt below from its
            // parts.
            server = path[0];
        }
        else
        {
            proto = options.get("proto").getValue();
        }

        // A -type value applies even when the path also gave one; equality was already checked
        // above.
        if (options.get("type").hasValue())
        {
            if (!proto.equals("amps")) {
                badUsage("Specification of type requires protocol to be 'amps'.");
            }
            else
            {
                messageType = options.get("type").getValue();
            }
        }

        // A non-numeric value makes parseInt throw, which is not caught in this method.
        if (options.get("limit").hasValue())
            limit = Integer.parseInt(options.get("limit").getValue());

        if (options.get("backlog").hasValue())
            backlog = Integer.parseInt(options.get("backlog").getValue());

        if (options.get("opts").hasValue())
            opts = options.get("opts").getValue();

        // The protocol is validated whichever source it came from.
        if (!proto.equals("xml") && !proto.equals("fix") && !proto.equals("nvfix") && !proto.equals("amps") && !proto.equals("json"))
            badUsage("prot argument needs to be 'fix', 'xml', 'nvfix', 'amps', or 'json'.");

        // Optional arguments
        if (options.get("filter").hasValue())
            filter = options.get("filter").getValue();
        if (options.get("timeout").hasValue())
            timeout = Integer.parseInt(options.get("timeout").getValue());
        isPretty = options.get("pretty").hasValue();

        // The user comes from the server value when given, otherwise from the user.name system
        // property.
        String userId = userAndServer.length == 2 ? userAndServer[0] : System.getProperty("user.name");

        // Create Client object
        String clientName = "spark-subscribe-" + filterUserId(userId) + "-" + UUID.randomUUID().toString();
        // The random UUID keeps client names distinct across concurrent runs by the same user.
        Client client = new Client(clientName);

        // Configure events
        client.setAutoAck(autoAck);
        SubscribeCommandHandler handler = new SubscribeCommandHandler(limit, timeout);
        // Registered before connecting so a dropped connection at any later point triggers the
        // reconnect loop.
        client.setDisconnectHandler(handler);

        try {
            // Build the URI, connect and log on
            if (messageType != null && !messageType.isEmpty())
                uriString = "tcp://" + userId + "@" + server + "/" + proto + "/" + messageType;
            else
                uriString = "tcp://" + userId + "@" + server + "/" + proto;
            client.connect(uriString);
            client.logon(timeout, createAuthenticator(uriString), isPretty? "pretty" : null);
        } catch (ConnectionException e) {
            System.err.println("Unable to connect to AMPS (" + e + ").");
            System.exit(1);
        } catch (Exception e) {
            System.err.println("Unable to connect to AMPS (" + e + ").");
            System.exit(1);
        }

        try
        {
            // Holding the handler's monitor while subscribing means its notifyAll cannot run until
            // wait has released the monitor, so the wake-up cannot be lost.
            synchronized(handler)
            {
                if (delta)
                {
                    Command cmd = new Command("delta_subscribe")
                                      .setTopic(topic)
                                      .setFilter(filter)
                                      .setTimeout(timeout)
                                      .setOptions(opts);
                    client.executeAsync(cmd, handler);
                }
                else
                {
                    // A bookmark is used only for a plain subscribe, and -backlog only when no
                    // bookmark is given.
                    if (options.get("bookmark").hasValue())
                    {
                        Command cmd = new Command("subscribe")
                                          .setTopic(topic)
                                          .setFilter(filter)
                                          .setTimeout(timeout)
                                          .setOptions(opts)
                                          .setBookmark(options.get("bookmark").getValue());
                        client.executeAsync(cmd, handler);
                    }
                    else
                    {
                        Command cmd = new Command("subscribe")
                                          .setTopic(topic)
                                          .setFilter(filter)
                                          .setTimeout(timeout)
                                          .setOptions(opts);
                        // Opts "oof,live" with backlog 10 become "oof,live,max_backlog=10"; a
                        // backlog of 1 or less is not sent.
                        if (backlog > 1) cmd.setOptions(opts == null ? "max_backlog="+backlog : opts+",max_backlog="+backlog);
                        client.executeAsync(cmd, handler);
                    }

                }
                // Block until the disconnect handler gives up reconnecting
                try { handler.wait(); } catch (InterruptedException e) { }
            }
        }
        catch (Exception e)
        {
            // Any failure while building or sending the command is printed and execution falls
            // through to closing the client.
            System.err.println("Error sending subscribe request: " + e.toString());
        }

        client.close();
    }
}
