/*
 * Runs a one-off state-of-the-world query. execute parses options and the server string, opens a
 * zip file for raw output if -file is set, connects and logs on. It then sends a single sow
 * command and waits on the handler's monitor. The handler counts sow records, printing each one or
 * writing its raw bytes to the zip, and times the batch from group_begin to group_end. group_end
 * or a disconnect prints the totals and wakes execute, which then closes the client and, last, the
 * zip file.
 */
package com.melralia.spark;

import com.melralia.client.Client;
import com.melralia.client.ClientDisconnectHandler;
import com.melralia.client.CommandId;
import com.melralia.client.Message;
import com.melralia.client.MessageHandler;
import com.melralia.client.exception.AMPSException;
import com.melralia.client.exception.ConnectionException;

import java.util.UUID;

public class SOWCommand extends SparkCommand {
    /**
     * Acts as both the message and the disconnect handler; its counters feed the rate report, and
     * its monitor is what execute waits on.
     */
    private static class SOWCommandHandler implements MessageHandler, ClientDisconnectHandler {
        /**
         * start holds the group_begin time in milliseconds and stays 0 until one arrives.
         */
        public long messageCount = 0, start = 0;
        /**
         * When set, records go to the zip file instead of standard output.
         */
        private SparkBinaryOutput binaryOutput = null;

        public SOWCommandHandler() {
        }

        public void setBinaryOutput(SparkBinaryOutput output) {
            binaryOutput = output;
        }

        public void invoke(Message m) {

            switch (m.getCommand()) {
                case Message.Command.SOW:
                    ++messageCount;
                    // The raw bytes are written as received, without decoding; a write failure
                    // ends the process with status 1.
                    if (binaryOutput != null) {
                        try {
                            binaryOutput.write(m.getDataRaw());
                        }
                        catch (Exception e) {
                            System.err.println("ERROR writing zip file: " + e);
                            System.exit(1);
                        }
                    } else
                        System.out.println(m.getData());
                    break;
                case Message.Command.GroupEnd:
                    // group_end ends timing and releases execute: 5000 messages over 2000 ms
                    // prints 2500.00/s.
                    long elapsed = System.currentTimeMillis() - start;
                    System.err.format("Total messages received: %d (%.2f/s)%n", messageCount, messageCount * 1000.0 / elapsed);
                    synchronized (this) {
                        notifyAll();
                    }
                    break;
                case Message.Command.GroupBegin:
                    // group_begin starts the clock; if it never arrives, start stays 0 and the
                    // rate is measured from the epoch.
                    start = System.currentTimeMillis();
                    break;
                default:
                    break;
            }
        }

        public void invoke(Client c) {
            // A disconnect reports the same totals, measured up to the moment of disconnect, and
            // releases execute.
            long elapsed = System.currentTimeMillis() - start;
            System.err.format("Disconnected: total messages received: %d (%.2f/s)%n", messageCount, messageCount * 1000.0 / elapsed);
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Set and read only inside execute.
     */
    private String uriString = null;

    public SOWCommand(String name) {
        super(name);
        addOption(new CommandOption("topic", "topic to query", true));
        addOption(new CommandOption("filter", "content filter to use", false));
        addOption(new CommandOption("batchsize", "batch size to use during query", false));
        addOption(new CommandOption("bookmark", "bookmark for historical sow query", false));
        addOption(new CommandOption("orderby", "orderby expression for sow query", false));
        addOption(new CommandOption("topn", "only return top n records for sow query", false));
        addOption(new CommandOption("opts", "additional options: comma separated list of\n                   [oof,live,send_keys,no_empties]", false));
        addOption(new CommandOption("timeout", "timeout to wait for commands to return in milliseconds", false));
        addOption(new CommandOption("pretty", "write output in a readable JSON-like text format", false));
        // -file names a zip archive in which each sow record becomes one entry.
        addOption(new CommandOption("file", "write output messages to a zip file", false));

        StringBuilder example = new StringBuilder(1024);
        example.append("  % ./spark sow -server localhost:9003 -topic Trades -filter \\\n" +
            "                \"/55 = 'Transport.123'\"\n\n");
        example.append("    Connects to the AMPS instance listening on port 9003 and prints records\n");
        example.append("    in topic 'Trades' that have tag 55 set to 'Transport.123'");
        addExample(example.toString());
    }

    void execute(String[] args) {
        // parseArgs must run first, since every options lookup below reads what it parsed.
        parseArgs(args, 1);
        // A user@host:port value splits at the first @ into user and server; without an @ the
        // whole value is the server.
        String[] userAndServer = options.get("server").getValue().split("@", 2);
        String userId;
        String server = userAndServer.length == 2 ? userAndServer[1] : userAndServer[0];
        String messageType = null, proto = null;
        String topic = options.get("topic").getValue();
        String filter = null, bookmark = null, orderBy = null, opts = null;
        // Defaults for absent options: batch size 1, no top-n limit (0 is never sent) and a 5000
        // ms timeout.
        int topN = 0, batchSize = 1;
        int timeout = 5000;
        boolean isPretty = false;

        // A trailing host/proto or host/proto/type path sets the protocol and message type; with
        // three or more segments the last two are used, so host:9007/amps/json gives proto amps
        // and type json.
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

        // A -type option requires the amps protocol, whichever way proto was given.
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
        String clientName = "spark-sow-" + filterUserId(userId) + "-" + UUID.randomUUID().toString();
        Client client = new Client(clientName);
        SOWCommandHandler handler = new SOWCommandHandler();
        SparkBinaryOutput file = null;

        // The zip file is opened before connecting, so a bad path exits with status 1 before any
        // connection is made.
        if (options.get("file").hasValue()) {
            try {
                file = new SparkBinaryOutput(options.get("file").getValue());
                handler.setBinaryOutput(file);
            }
            catch (Exception e) {
                System.err.println("Unable to open binary output (" + e + ").");
                System.exit(1);
            }
        }

        // The handler also receives the disconnect notice, so a dropped connection ends the wait
        // below.
        client.setDisconnectHandler(handler);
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
                // A sow is a one-off query, so unlike sow_and_subscribe no subscription id is
                // set.
                m.setCommand(Message.Command.SOW);
                CommandId id = CommandId.nextIdentifier();
                // The same generated id serves as both command id and query id.
                m.setCommandId(id);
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
                    // Returns on group_end or on disconnect; an interrupt is ignored.
                    handler.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        catch (AMPSException cmdEx) {
            // Only AMPSException is caught here; any other exception propagates out of execute.
            System.err.println("error executing query: " + cmdEx.toString());
        }

        client.close();

        // The zip is closed after the client; ZipOutputStream writes the archive's central
        // directory on close, and without it the file cannot be read as a zip.
        if (file != null) {
            try {
                file.close();
            }
            catch (Exception e) {
                System.err.println("ERROR writing zip file: " + e);
            }
        }
    }
}
