/*
 * Runs a state-of-the-world query on one topic and keeps the subscription open, printing each
 * record and each later update to standard output. execute parses the options and resolves the
 * server string into user, host, protocol and an optional message type. It then connects, logs on,
 * sends a single sow_and_subscribe or sow_and_delta_subscribe command and blocks on the handler's
 * monitor. The handler prints messages as they arrive, and only its disconnect callback wakes the
 * waiting thread, after which the client is closed.
 */
package com.melralia.spark;

import com.melralia.client.Client;
import com.melralia.client.ClientDisconnectHandler;
import com.melralia.client.CommandId;
import com.melralia.client.Message;
import com.melralia.client.MessageHandler;
import com.melralia.client.exception.ConnectionException;

import java.util.UUID;

public class SOWAndSubscribeCommand extends SparkCommand {
    /**
     * Serves as both the message handler and the disconnect handler, and its monitor is what
     * execute waits on.
     */
    private static class SOWAndSubscribeCommandHandler implements MessageHandler, ClientDisconnectHandler {
        public void invoke(Message m) {
            switch (m.getCommand()) {
                case Message.Command.OOF:
                    // An oof is printed with an "oof: " prefix; sow records and publishes print
                    // the data as is.
                    System.out.println("oof: " + m.getData());
                    break;
                case Message.Command.SOW:
                    System.out.println(m.getData());
                    break;
                case Message.Command.Publish:
                    System.out.println(m.getData());
                    break;
                // Other commands, such as acks or group markers, are dropped.
                default:
                    break;
            }
        }

        public void invoke(Client c) {
            System.err.println("Disconnected");

            // Wakes the thread blocked in execute's handler.wait(), which then closes the client.
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public SOWAndSubscribeCommand(String name) {
        super(name);
        // Topic is the only option created with true as its third argument.
        addOption(new CommandOption("topic", "topic to query", true));
        addOption(new CommandOption("filter", "content filter to use", false));
        addOption(new CommandOption("batchsize", "batch size to use during query", false));
        addOption(new CommandOption("delta", "request deltas for the subscription", false));
        addOption(new CommandOption("bookmark", "bookmark for historical sow query", false));
        addOption(new CommandOption("orderby", "orderby expression for sow query", false));
        addOption(new CommandOption("topn", "only return top n records for sow query", false));
        addOption(new CommandOption("opts", "additional options: comma separated list of\n                   [oof,live,send_keys,no_empties]", false));
        addOption(new CommandOption("timeout", "timeout to wait for commands to return in milliseconds", false));
        addOption(new CommandOption("pretty", "write output in a readable JSON-like text format", false));

        StringBuilder example = new StringBuilder(1024);
        example.append("  % ./spark sow_and_subscribe -server localhost:9003 -topic Trades \\ \n" +
            "                              -filter \"/55 = 'Transport.123'\"\n\n");
        example.append("    Connects to the AMPS instance listening on port 9003 and prints records\n");
        example.append("    in topic 'Trades' that have tag 55 set to 'Transport.123', " +
            "and then\n    prints message deltas from the subscription.");
        addExample(example.toString());
    }

    void execute(String[] args) {
        // parseArgs must run first, since every options lookup below reads what it parsed.
        parseArgs(args, 1);
        // The server value may carry a user: user@host:port splits at the first @, and without an
        // @ the whole value is the server.
        String[] userAndServer = options.get("server").getValue().split("@", 2);
        String userId;
        String server = userAndServer.length == 2 ? userAndServer[1] : userAndServer[0];
        String messageType = null, proto = null;
        String topic = options.get("topic").getValue();
        boolean delta = options.get("delta").hasValue();
        String filter = null, bookmark = null, orderBy = null, opts = null;
        // Defaults for absent options: batch size 1, no top-n limit (0 is never sent) and a 5000
        // ms timeout.
        int topN = 0, batchSize = 1;
        int timeout = 5000;
        boolean isPretty = false;

        // The server may end in path segments, host/proto or host/proto/type. With three or more,
        // the last two are taken as protocol and message type, so host:9007/amps/json gives proto
        // amps and type json.
        String path[] = server.split("/");
        if(path.length > 1) {
            if(path.length > 2) {// type specification
                messageType = path[path.length-1];
                proto = path[path.length - 2];
                // A value given both in the path and as -type or -proto must match, or usage
                // fails.
                if(options.get("type").hasValue() && !messageType.equals(options.get("type").getValue())) {
                    badUsage("message type specification in -server(" + messageType + ") does not match -type(" + options.get("type").getValue() + ").");
                }
                if(!options.get("proto").isDefaultValue() && !proto.equals(options.get("proto").getValue())) {
                    badUsage("protocol specification in -server(" + proto + ") does not match -proto(" + options.get("proto").getValue() + ").");
                }
                if(!proto.equals("amps")) {
                    badUsage("Specification of type requires protocol to be 'amps'.");
                }
            } else {//proto specification
                proto = path[path.length - 1];
                if(!options.get("proto").isDefaultValue() && !proto.equals(options.get("proto").getValue())) {
                    badUsage("protocol specification in -server(" + proto + ") does not match -proto(" + options.get("proto").getValue() + ").");
                }
            }
            // Only the part before the first slash is kept as host and port.
            server = path[0];
        } else {
            proto = options.get("proto").getValue();
        }

        // A -type option requires the amps protocol, whether proto came from the path or from
        // -proto.
        if(options.get("type").hasValue() && !proto.equals("amps")) {
            badUsage("Specification of type requires protocol to be 'amps'.");
        } else if(options.get("type").hasValue()) { //specified as type=, not url path
            messageType = options.get("type").getValue();
        }

        // The protocol must be one of the five listed names.
        if(!(proto.equals("xml") || proto.equals("fix") || proto.equals("nvfix") || proto.equals("amps") || proto.equals("json"))) {
            badUsage("prot argument needs to be 'fix', 'xml', 'nvfix', 'amps', or 'json'.");
        }
        if(options.get("filter").hasValue()) {
            filter = options.get("filter").getValue();
        }
        if(options.get("batchsize").hasValue()) {
            // Numeric options go through Integer.parseInt, so a non-numeric value throws
            // NumberFormatException out of execute.
            batchSize = Integer.parseInt(options.get("batchsize").getValue());
        }
        if(options.get("bookmark").hasValue()) {
            bookmark = options.get("bookmark").getValue();
        }
        if(options.get("orderby").hasValue()) {
            orderBy = options.get("orderby").getValue();
        }
        if(options.get("opts").hasValue()) {
            opts = options.get("opts").getValue();
        }
        if(options.get("topn").hasValue()) {
            topN = Integer.parseInt(options.get("topn").getValue());
        }
        if(options.get("timeout").hasValue()) {
            timeout = Integer.parseInt(options.get("timeout").getValue());
        }
        isPretty = options.get("pretty").hasValue();

        // Without a user in -server, the local account name from the user.name property is used.
        userId = userAndServer.length == 2 ? userAndServer[0] : System.getProperty("user.name");

        // A random UUID keeps client names distinct across runs by the same user.
        String clientName = "spark-sow-and-subscribe-" + filterUserId(userId) + "-" + UUID.randomUUID().toString();
        Client client = new Client(clientName);
        SOWAndSubscribeCommandHandler handler = new SOWAndSubscribeCommandHandler();
        // The same handler object receives the disconnect notice, which is what ends the wait
        // below.
        client.setDisconnectHandler(handler);

        String uriString = null;
        try {
            if(messageType == null || messageType.isEmpty()) {
                uriString = "tcp://" + userId + "@" + server + "/" + proto;
            } else {
                uriString = "tcp://" + userId + "@" + server + "/" + proto + "/" + messageType;
            }
            client.connect(uriString);
            // The -pretty flag is passed to logon as the option string pretty, or null when
            // absent.
            client.logon(timeout, createAuthenticator(uriString), isPretty ? "pretty" : null);
        }
        catch (ConnectionException e) {
            System.err.println("Unable to connect to AMPS (" + e + ").");
            // Any failure to connect or log on ends the process with status 1.
            System.exit(1);
        }
        catch (Exception e) {
            System.err.println("Unable to connect to AMPS (" + e + ").");
            System.exit(1);
        }

        try {
            // The lock is taken before sending, so the handler's notifyAll cannot run until this
            // thread is waiting and has released the monitor.
            synchronized (handler) {
                Message m = client.allocateMessage();
                if(delta) {
                    // -delta selects sow_and_delta_subscribe; otherwise sow_and_subscribe is sent.
                    m.setCommand(Message.Command.SOWAndDeltaSubscribe);
                } else {
                    m.setCommand(Message.Command.SOWAndSubscribe);
                }
                // One generated id is used as command, subscription and query id for this request.
                CommandId id = CommandId.nextIdentifier();
                m.setCommandId(id);
                m.setSubId(id);
                m.setQueryId(id);
                m.setTopic(topic);
                m.setBatchSize(batchSize);
                // topN is set only when positive.
                if(topN > 0) {
                    m.setTopN(topN);
                }
                if(filter != null) {
                    m.setFilter(filter);
                }
                if(orderBy != null) {
                    m.setOrderBy(orderBy);
                }
                if(opts != null) {
                    m.setOptions(opts);
                }
                if(bookmark != null) {
                    m.setBookmark(bookmark);
                }
                client.send(handler,m,timeout);
                try {
                    // Blocks until the disconnect handler calls notifyAll; an interrupt also ends
                    // the wait, silently.
                    handler.wait();
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
            // A send failure is reported, but execution still falls through to close the client.
            System.err.println("Error sending subscribe request: " + e.toString());
        }

        // Reached after a disconnect, an interrupt or a send error.
        client.close();
    }
}
