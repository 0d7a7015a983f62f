/*
 * Replays an AMPS trace log against a server. execute parses the server and protocol options,
 * builds a single connection URI, hands the file, URI, gap limit, rate and client count to a
 * LogReplayer, and prints the published count and rate. Only the amps protocol passes the checks.
 * The reconnect handler reads the uriString field, which is assigned before the replay starts.
 */
package com.melralia.spark;

import com.melralia.client.Client;
import com.melralia.client.ClientDisconnectHandler;
import com.melralia.client.exception.AMPSException;

public class LogReplayCommand extends SparkCommand
{
    private int messageCount = 0;
    private String uriString = null;
    
    @SuppressWarnings("unused")
    private static final String LATIN1 = "ISO-8859-1";
    
    public LogReplayCommand()
    {
        super("log_replay");

        addOption(new CommandOption("file", "AMPS trace log file to replay", true));
        addOption(new CommandOption("rate", "multiple of the original publish rate. (default: 1)", false));
        addOption(new CommandOption("max_gap", "maximum gap to allow between publishes (microseconds).", false));
        addOption(new CommandOption("client_count", "number of clients to use for publishing. (default: recreate the log's usage of clients)", false));

        StringBuilder example = new StringBuilder(1024);
        example.append("  % ./spark log_replay -server localhost:9003 -file amps.log -rate 2 -max_gap 5\n\n");
        example.append("    Connects to the AMPS instance listening on port 9003 and publishes messages from\n");
        example.append("    AMPS trace log `amps.log' at double the rate seen in the log, eliminating gaps larger\n");
        example.append("    than 5 seconds between publishes.");

        addExample(example.toString());
    }
    
    /**
     * Single reconnect attempt with the stored URI; failure ends the process.
     */
    private class SparkDisconnectHandler implements ClientDisconnectHandler {
        public void invoke(Client client) {
            System.err.format("DISCONNECTED, trying to reconnect...%n");
            try {
                client.connect(uriString);
                client.logon(5000, createAuthenticator(uriString));
            } catch (AMPSException e) {
                System.err.println(
                        "Unable to re-connect to AMPS (" + e + ").");
                System.exit(1);
            }
        }
    }
    
    void execute(String[] argv)
    {
        parseArgs(argv, 1);

        // Splits an optional user prefix at the first '@'; the rest is host:port, optionally
        // followed by /proto and /type.
        String [] userAndServer = options.get("server").getValue().split("@", 2);
        String server = userAndServer.length == 2 ? userAndServer[1] : userAndServer[0];
        String file = options.get("file").getValue();
        int clientCount = 0;
        double rate = 1;
        long max_gap = 0;

        String [] path = server.split("/");
        String messageType = null;
        String proto = null;

        // Same path rules as LatencyCommand: three or more segments take type and proto from the
        // last two, two segments give just the proto, and server then keeps only host:port.
        if(path.length > 1)
        {
            if(path.length > 2)
            {
                messageType = path[path.length - 1];
                proto = path[path.length - 2];
                
                if(options.get("type").hasValue() && !messageType.equals(options.get("type").getValue()))
                {
                    badUsage("message type specification in -server("+messageType+") does not match -type("+options.get("type").getValue()+").");
                }
                
                if(!options.get("proto").isDefaultValue() &&  !proto.equals(options.get("proto").getValue()))
                {
                    badUsage("protocol specification in -server("+proto+") does not match -proto("+options.get("proto").getValue()+").");
                }
                
                if(!proto.equals("amps")) {
                    badUsage("Specification of type requires protocol to be 'amps'.");
                }
            }
            else
            {
                proto = path[path.length - 1];
                if(!options.get("proto").isDefaultValue() &&  !proto.equals(options.get("proto").getValue()))
                {
                    badUsage("protocol specification in -server("+proto+") does not match -proto("+options.get("proto").getValue()+").");
                }
            }
            server = path[0];
        }
        else
        {
            proto = options.get("proto").getValue();
        }

        // Any protocol other than amps stops here with a usage error; with amps, -type sets the
        // message type.
        if(!proto.equals("amps")) {
            badUsage("log-replay is only support for protocol 'amps'.");
        } else if(options.get("type").hasValue()) {
            messageType = options.get("type").getValue();
        }

        if(!proto.equals("xml") && !proto.equals("fix") && !proto.equals("nvfix") && !proto.equals("amps") && !proto.equals("json")) {
            badUsage("prot argument needs to be 'fix', 'xml', 'nvfix', 'amps', or 'json'.");
        }
        
        if(options.get("rate").hasValue())
        {
            // rate stays 1 when omitted and is passed unchanged to the replayer.
            rate = Double.valueOf(options.get("rate").getValue());
        }
        
        if(options.get("max_gap").hasValue())
        {
            // max_gap is parsed as an int and multiplied by 1000 before being passed on, e.g. 5
            // becomes 5000; it stays 0 when omitted.
            max_gap = Integer.valueOf(options.get("max_gap").getValue());
            max_gap *= 1000;
        }

        if(options.get("client_count").hasValue())
        {
            // 0 is passed when -client_count is omitted.
            clientCount = Integer.valueOf(options.get("client_count").getValue());
        }

        LogReplayer replayer = new LogReplayer();
        // Set before load, so it is in place for the whole replay.
        replayer._disconnectHandler = new SparkDisconnectHandler();
        // This local shadows the field of the same name and holds the count returned by load.
        long messageCount = 0;
        long start = 0;
        long elapsed = 0;

        // Without a user prefix, the user.name system property is the login user.
        String userId = userAndServer.length == 2 ? userAndServer[0] : System.getProperty("user.name");

        try
        {
            if (messageType != null && !messageType.isEmpty())
            {
                uriString = "tcp://" + userId + "@" + server + "/" + proto + "/" + messageType;
            }
            else
            {
                uriString = "tcp://" + userId + "@" + server + "/" + proto;
            }

            // Timing covers only the load call, which returns the number of messages published.
            start = System.currentTimeMillis();
            messageCount = replayer.load(file, uriString, max_gap, rate, clientCount);
        }
        catch (Exception e)
        {
            // Any exception from building the URI or replaying prints its stack trace and exits
            // with status 1.
            System.err.println("Replay Error: " + e);
            e.printStackTrace();
            System.exit(1);
        }

        elapsed = System.currentTimeMillis() - start;
        // If load returns within the same millisecond, elapsed is 0 and the rate prints as
        // Infinity, or NaN when nothing was published.
        System.err.format("total messages published: %d (%.2f/s)\n", messageCount, ((1000.0 * messageCount)/elapsed));
    }
}
