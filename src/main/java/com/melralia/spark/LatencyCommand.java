/*
 * Measures round-trip latency by publishing records through one client and receiving them on a
 * second, subscribed client in the same process. Each published message carries System.nanoTime()
 * as a 20-digit decimal correlation id, and the subscriber's handler parses it back and prints the
 * elapsed time in microseconds. execute parses options, connects and logs on the publisher, then
 * the subscriber, issues the subscribe, and only then starts publishing. The topic, filter and
 * subscriber URI are kept in fields because the handler's reconnect logic reads them later.
 */
package com.melralia.spark;

import com.melralia.client.Client;
import com.melralia.client.ClientDisconnectHandler;
import com.melralia.client.Command;
import com.melralia.client.Message;
import com.melralia.client.MessageHandler;
import com.melralia.client.exception.AMPSException;
import com.melralia.client.exception.ConnectionException;
import com.melralia.client.fields.Field;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipFile;

public class LatencyCommand extends SparkCommand
{
    private int messageCount = 0;
    private String pUriString = null;
    private String sUriString = null;
    private String uriSuffix = "?tcp_nodelay=true";
    private String topic = null;
    private String filter = null;
    
    /**
     * Scratch buffer reused for every message's timestamp digits; it is static, so all instances
     * share it.
     */
    private static final byte[] timestamp = new byte[20];
    
    @SuppressWarnings("unused")
    private static final String LATIN1 = "ISO-8859-1";
    
    /**
     * Writes val as exactly 20 ASCII decimal digits, least significant at index 19 and zero-padded
     * on the left, e.g. 123 becomes seventeen '0' bytes then '1','2','3'; twenty digits hold any
     * non-negative long, whose maximum has 19 digits.
     */
    private void l_into_byte_arr(long val, byte[] arr)
    {
        for (int i = 19; i >= 0; i--)
        {
            arr[i] = (byte)('0' + val % 10);
            val /= 10;
        }
    }
    
    /**
     * Inverse of l_into_byte_arr: reads 20 ASCII digits from offset, most significant first, so
     * the digits 1, 2, 3 at the end accumulate 1, 12, 123; the array must hold at least offset +
     * 20 bytes.
     */
    private static long bytes_to_long(byte[] arr, int offset)
    {
        long val = 0;
        for (int i = offset; i < offset + 20; i++)
        {
            val = val * 10 + (arr[i] - '0');
        }
        return val;
    }
    
    public LatencyCommand(String name)
    {
        super(name);
        
        addOption(new CommandOption("topic", "topic to publish to", true));
        addOption(new CommandOption("file", "file to publish records from, standard in when omitted", false));
        addOption(new CommandOption("filter", "content filter to use", false));
        addOption(new CommandOption("timeout", "timeout to wait for commands to return in milliseconds", false));
        addOption(new CommandOption("bookmark", "begin subscription from bookmark", false));
        addOption(new CommandOption("delta", "use delta publish", false));
        addOption(new CommandOption("ack", "automatically acknowledge messages from a queue", false));
        addOption(new CommandOption("backlog", "request a specific max_backlog from a queue", false));
        // The value is a character code, e.g. 10 for newline or 1 for the SOH character; execute
        // converts it with a char cast.
        addOption(new CommandOption("delimiter", "decimal value of message separator character (default 10)", false));
        addOption(new CommandOption("listener", "AMPS server to listen on (default: same as -server)", false));
        // execute turns this into a nanosecond gap between publishes by dividing 1e9 by the rate.
        addOption(new CommandOption("rate","decimal value used to send messages\n\t\tat a fixed rate.  '.25' implies 1 message every 4 seconds.\n\t\t'1000' implies 1000 messages per second.",false));
        
        StringBuilder example = new StringBuilder(1024);
        example.append("  % ./spark latency -server localhost:9003 -topic Trades -file data.fix \n\n");
        example.append("    Connects to the AMPS instance listening on port 9003 and publishes records\n");
        example.append("    found in the 'data.fix' file to topic 'Trades' and reports the latency\n");
        example.append("    for the message to be returned in microseconds.");
       
        addExample(example.toString());
    }
    
    /**
     * Publisher-side reconnect: one attempt using the client's current URI, and the process exits
     * if connect or logon fails.
     */
    private class SparkDisconnectHandler implements ClientDisconnectHandler {
        public void invoke(Client client) {
            System.err.format("DISCONNECTED, trying to reconnect...%n");
            try {
                String uriString = client.getURI().toString();
                client.connect(uriString);
                client.logon(5000, createAuthenticator(uriString));
            } catch (AMPSException e) {
                System.err.println(
                        "Unable to re-connect to AMPS (" + e + ").");
                System.exit(1);
            }
        }
    }
    
    /**
     * One object serves as both the subscriber's message handler and its disconnect handler, so a
     * reconnect can resubscribe with the same handler.
     */
    private class SubscribeCommandHandler
        implements MessageHandler, ClientDisconnectHandler
    {
        int current;
        /**
         * Command timeout in milliseconds, reused for the resubscribe after a reconnect.
         */
        int timeout;
        
        public SubscribeCommandHandler(int timeout)
        {
            current = 0;
            this.timeout = timeout;
        }
        
        public void invoke(Message message) {
            // The time is read before the correlation id is parsed, so parsing stays out of the
            // measurement; both times come from System.nanoTime in this JVM, so their difference
            // is meaningful, and dividing by 1000.0 prints microseconds, e.g. 250000 ns prints
            // 250.0.
            long now = System.nanoTime();
            
            Field correlationId = message.getCorrelationIdRaw();
            // Expects the correlation id to hold the 20 digits written by the publisher, starting
            // at the field's position.
            long messageTimestamp = bytes_to_long(correlationId.buffer, correlationId.position);
            System.out.println((now - messageTimestamp) / 1000.0);
        }
        
        @Override
        public void invoke(Client client) {
            // Up to five attempts; after each failure the client is disconnected and the thread
            // sleeps 1000 ms, so every attempt starts from a disconnected client.
            int attempts = 0;
            while (++attempts <= 5) {
                try {
                    System.err.println("DISCONNECTED, trying to reconnect (attempt #" + 
                         attempts + ")");
                    client.connect(sUriString);
                    client.logon(5000, createAuthenticator(sUriString));
                    // Resubscribes with the stored topic and filter, and returns on the first
                    // success.
                    client.subscribe(this, topic, filter, timeout);
                    return;
                } catch (AMPSException e) {
                    System.err.println("Unable to re-connect to AMPS (" + e + ").");
                    client.disconnect();
                    try {                        
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {    
                    }
                }
            }
            System.err.println("Unable to reestablish connection to AMPS.");
            // After the fifth failure, wakes any thread waiting on this handler's monitor;
            // execute's synchronized block on the handler uses the same lock.
            synchronized(this) {
                notifyAll();
            }
        }
    }
    
    void execute(String[] argv)
    {
        parseArgs(argv, 1);
        
        // Splits an optional user prefix at the first '@': "user1@host:9003/amps/json" gives user
        // user1 and server host:9003/amps/json; without '@' the user comes from the user.name
        // property further down.
        String [] userAndServer = options.get("server").getValue().split("@", 2);
        String server = userAndServer.length == 2 ? userAndServer[1] : userAndServer[0];
        topic = options.get("topic").getValue();
        String delimiter = options.get("delimiter").getValue();
        boolean delta = options.get("delta").hasValue();
        
        int backlog = 0;
        int timeout = 5000;
        String fileName = null;
        long nano_interval = 0;
        // Path segments after host:port carry the protocol and optionally the message type.
        String [] path = server.split("/");
        String messageType = null;
        String proto = null;
        
        String [] userAndListener = userAndServer;
        // The subscriber defaults to the publisher's host:port; path[0] drops any protocol
        // segments.
        String listener = path[0];
        
        if(options.get("listener").hasValue()) {
            userAndListener = options.get("listener").getValue().split("@", 2);
            // A -listener value is used as given after its optional user prefix, and its user part
            // does not change userId.
            listener = userAndListener.length == 2 ? userAndListener[1] : userAndListener[0];
        }
        
        if(path.length > 1)
        {
            if(path.length > 2)
            {
                // With three or more segments the last is the message type and the one before it
                // the protocol, e.g. host:9003/amps/json gives proto amps and type json; an
                // explicit -type and a non-default -proto must agree with them.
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
                // With two segments the last is the protocol, e.g. host:9003/fix gives fix.
                proto = path[path.length - 1];
                if(!options.get("proto").isDefaultValue() &&  !proto.equals(options.get("proto").getValue()))
                {
                    badUsage("protocol specification in -server("+proto+") does not match -proto("+options.get("proto").getValue()+").");
                }
            }
            // server keeps only host:port, so the URIs built below append protocol and type
            // themselves.
            server = path[0];
        }
        else
        {
            // With no path, the protocol comes from -proto or its default.
            proto = options.get("proto").getValue();
        }
        
        // A -type is only allowed with amps; when given it sets messageType, which already had to
        // match any type taken from the path.
        if(options.get("type").hasValue() && !proto.equals("amps")) {
            badUsage("Specification of type requires protocol to be 'amps'.");
        } else if(options.get("type").hasValue()) {
            messageType = options.get("type").getValue();
        }
        
        // Only these five protocol names are accepted.
        if(!proto.equals("xml") && !proto.equals("fix") && !proto.equals("nvfix") && !proto.equals("amps") && !proto.equals("json")) {
            badUsage("prot argument needs to be 'fix', 'xml', 'nvfix', 'amps', or 'json'.");
        }
        
        if(options.get("file").hasValue()) {
            fileName = options.get("file").getValue();
        }
        
        // Converts messages per second into nanoseconds between sends: rate 1000 gives 1,000,000
        // ns and rate .25 gives 4,000,000,000 ns; without -rate the interval stays 0 and sending
        // is not paced.
        if(options.get("rate").hasValue())
            nano_interval = Math.round((1/Double.valueOf(options.get("rate").getValue())) * Math.pow(10, 9));
        
        if(options.get("filter").hasValue())
            filter = options.get("filter").getValue();
        
        if(options.get("timeout").hasValue())
            timeout = Integer.parseInt(options.get("timeout").getValue());
        
        // backlog stays 0 unless given, and only values above 1 are sent as max_backlog.
        if(options.get("backlog").hasValue())
            backlog = Integer.parseInt(options.get("backlog").getValue());
        
        String userId = userAndServer.length == 2 ? userAndServer[0]
            : System.getProperty("user.name");
        // A random UUID suffix makes the client name distinct on every run.
        String pClientName = "spark-latency-publish-" + filterUserId(userId) + "-" +
            UUID.randomUUID().toString();
        Client pClient = new Client(pClientName);

        pClient.setDisconnectHandler(new SparkDisconnectHandler());
        
        try
        {
            if (messageType != null && !messageType.isEmpty())
            {
                pUriString = "tcp://" + userId + "@" + server + "/" + proto + "/" +
                    messageType + uriSuffix;
            }
            else
            {
                pUriString = "tcp://" + userId + "@" + server + "/" + proto + uriSuffix;
            }
            pClient.connect(pUriString);
            pClient.logon(timeout, createAuthenticator(pUriString));
        }
        catch (ConnectionException e)
        {
            System.err.println("Unable to connect to AMPS (" + e + ").");
            System.exit(1);
        }

        String sClientName = "spark-latency-subscribe-" + filterUserId(userId) + "-" +
            UUID.randomUUID().toString();
        Client sClient = new Client(sClientName);
        // The same handler instance receives subscription messages and handles subscriber
        // disconnects.
        SubscribeCommandHandler handler = new SubscribeCommandHandler(timeout);

        sClient.setDisconnectHandler(handler);
        
        // connect the client to AMPS
        try
        {
            if (messageType != null && !messageType.isEmpty())
            {
                sUriString = "tcp://" + userId + "@" + listener + "/" + proto + "/" +
                    messageType + uriSuffix;
            }
            else
            {
                sUriString = "tcp://" + userId + "@" + listener + "/" + proto + uriSuffix;
            }
            sClient.connect(sUriString);
            sClient.logon(timeout, createAuthenticator(sUriString));
        }
        catch (ConnectionException e)
        {
            System.err.println("Unable to connect to AMPS (" + e + ").");
            System.exit(1);
        }
        
        // setup a message handler and subscribe
        try
        {
            // Holding the handler's lock while subscribing keeps its final notifyAll from running
            // until the subscribe request has been issued.
            synchronized (handler)
            {
                // Exactly one subscribe style is used: delta wins over -bookmark, and only the
                // plain command path applies the backlog option.
                if(delta)
                {
                    sClient.deltaSubscribe(handler, topic, filter, timeout);                
                }
                else if(options.get("bookmark").hasValue())
                {
                    sClient.bookmarkSubscribe(handler, topic, filter, null, options.get("bookmark").getValue(),
                            Message.Options.None, timeout);
                }
                else
                {
                    Command cmd = new Command("subscribe")
                                        .setTopic(topic)
                                        .setFilter(filter)
                                        .setTimeout(timeout);

                    // max_backlog is sent only for values above 1, so -backlog 1 behaves like no
                    // option.
                    if (backlog > 1)
                        cmd.setOptions("max_backlog=" + backlog);

                    sClient.executeAsync(cmd, handler);
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("Error sending subscribe request: " + e.toString());
            System.exit(1);
        }
        
        // read file
        long start = 0;
        try
        {
            SparkScanner scanner;
            
            // A -file name is first tried as a zip archive, and any exception opening it falls
            // back to reading it as a plain Latin-1 file.
            if(fileName != null)
            {
                try
                {
                    scanner = new ZipScanner(new ZipFile(fileName));
                }
                catch(Exception e)
                {
                    scanner = new FileScanner(new File(fileName));
                }
            }
            else
            {
                // Without -file, records come from standard input.
                scanner = new FileScanner(System.in);
            }
            
            // The throughput clock starts after connect, logon and subscribe, so setup time is
            // excluded; it stops after both clients close.
            start = System.currentTimeMillis();
            
            // publish all messages from input file
            try
            {
                // ok to reuse this message since pClient.send() streams out
                // message content
                Message message = pClient.allocateMessage();
                if(delta)
                {
                    message.setCommand(Message.Command.DeltaPublish);
                }
                else
                {
                    message.setCommand(Message.Command.Publish);
                }
                message.setTopic(topic);
                
                // The delimiter is a decimal character code: "10" becomes a newline and "1" the
                // SOH character, while a non-numeric value exits.
                if(delimiter != null)
                {
                    try
                    {
                        String strDelim = Character.toString((char) Integer.parseInt(delimiter));
                        scanner.useDelimiter(strDelim);
                    }
                    catch(NumberFormatException nfex)
                    {
                        System.err.println("Delimiter is not a valid integer");
                        System.exit(1);
                    }
                }
                else
                {
                    // With no delimiter value, records split on the platform line separator.
                    scanner.useDelimiter(System.getProperty("line.separator"));
                }
                
                // The pacing schedule starts now, so the first record is sent without waiting.
                long nextPubTime = System.nanoTime();
                
                // One Field is refilled for each record; getNext replaces its buffer, length and
                // position.
                Field field = new Field();
                while(scanner.hasNext())
                {
                    scanner.getNext(field);
                    message.getDataRaw().set(field.buffer, field.position, field.length);
                    
                    // busy-wait until it's time to publish the next message
                    while(nextPubTime > System.nanoTime());
                    // The schedule advances from the planned time, not the actual send time: with
                    // a 1 ms interval, a 3 ms stall lets the following sends go without waiting
                    // until the schedule is caught up.
                    nextPubTime += nano_interval;
                    // The timestamp is taken after the wait and just before send, so pacing delay
                    // is not counted as latency.
                    l_into_byte_arr(System.nanoTime(), timestamp);
                    message.getCorrelationIdRaw().set(timestamp, 0, timestamp.length);
                    
                    pClient.send(message);
                    messageCount++;
                }
            }
            catch(IOException e)
            {
                System.err.println("Error: IO error reading file: " + e);
                System.exit(1);
            }
            catch(AMPSException e)
            {
                // Reports how many messages went out before the failure.
                System.err.format("Error: disconnected (total messages published: %d) [%s]%n",
                                        messageCount, e);
                System.exit(1);
            }
            
            // Errors while closing the scanner are ignored because publishing has already
            // finished.
            try {
                scanner.close();
            }
            catch(Exception e){
            }
        }
        catch(FileNotFoundException e)
        {
            // Raised by the plain-file fallback, since any failure opening the zip is caught
            // above.
            badUsage("file '" + fileName + "' not found");
        }
        
        // close both clients
        sClient.close();
        pClient.close();
        
        // Elapsed covers publishing plus closing; if it is 0 the rate prints as Infinity, or NaN
        // when no message was sent.
        long elapsed = System.currentTimeMillis() - start;
        System.err.format("total messages published: %d (%.2f/s)\n", messageCount, ((1000.0 * messageCount)/elapsed));
    }
}
