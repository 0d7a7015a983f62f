/*
 * Checks that a server accepts a connection and logon. execute parses the -server value, of the
 * form [user@]host[/proto[/type]], checks it against -proto and -type, builds a tcp URI, connects,
 * logs on with a timeout and prints the URI with anything after a colon in the user id masked,
 * plus connect and logon times when -verbose is given. SparkDisconnectHandler reads the URI saved
 * in uriString to reconnect, or exits if that fails.
 */
package com.melralia.spark;

import com.melralia.client.Client;
import com.melralia.client.ClientDisconnectHandler;
import com.melralia.client.exception.AMPSException;
import com.melralia.client.exception.ConnectionException;

import java.util.UUID;

public class PingCommand extends SparkCommand
{
  /**
   * Set in execute before the first connect; the disconnect handler reconnects with it.
   */
  private String uriString = null;

  public PingCommand(String name)
  {
    super(name);
    addOption(new CommandOption("verbose", "prints time to connect and logon to stderr", false));
    addOption(new CommandOption("timeout", "timeout to wait for logon to return in milliseconds", false));

    StringBuilder example = new StringBuilder(1024);
    example.append("  % ./spark ping -server localhost:9003 -proto amps\n\n");
    example.append("    Connects to the AMPS instance listening on port 9003 using the amps\n");
    example.append("     protocol and attempts to logon.\n");

    addExample(example.toString());
  }

  /**
   * Reconnects with the same URI and logon timeout; any AMPSException ends the process with status
   * 1.
   */
  private class SparkDisconnectHandler implements ClientDisconnectHandler
  {
    /**
     * Always replaced by the constructor argument.
     */
    int timeout = 5000; //Default Timeout
    public SparkDisconnectHandler(int timeout)
    { this.timeout = timeout; }

    public void invoke(Client client)
    {
      System.err.format("DISCONNECTED, trying to reconnect...%n");
      try
      {
        client.connect(uriString);
        client.logon(timeout, createAuthenticator(uriString));
      }
      catch (AMPSException e)
      {
        System.err.println("Unable to re-connect to AMPS (" + e + ").");
        System.exit(1);
      }
    }
  }

  void execute(String[] argv)
  {

    parseArgs(argv, 1);

    // Limit 2 splits at the first @ only: "user@host:9003/amps" gives "user" and "host:9003/amps";
    // without @ there is one element.
    String[] userAndServer = options.get("server").getValue().split("@",2);
    String server = userAndServer.length == 2 ? userAndServer[1] :userAndServer[0];
    // For example "host:9003/amps/json" gives three parts (protocol amps, type json) and
    // "host:9003/fix" gives two (protocol fix).
    String[] path = server.split("/");

    String messageType = null;
    String proto = null;
    int timeout = 5000;
    if (path.length > 1 )
    {
      if (path.length > 2)
      {
        // amps
        messageType = path[path.length - 1];
        proto = path[path.length - 2];

        if (options.get("type").hasValue() &&
            !messageType.equals(options.get("type").getValue())) {
          badUsage("message type specification in -server(" + messageType +
                   ") does not match -type(" + options.get("type").getValue() +
                   ").");
        }
        // Only a -proto given explicitly must agree with the protocol in -server.
        if (!options.get("proto").isDefaultValue() &&
            !proto.equals(options.get("proto").getValue())) {
          badUsage("protocol specification in -server(" + proto +
                   ") does not match -proto(" + options.get("proto").getValue() +
                   ").");
        }
        if (!proto.equals("amps")) {
          badUsage("Specification of type requires protocol to be 'amps'.");
        }
      }
      else
      {
        proto = path[path.length - 1];
        if (!options.get("proto").isDefaultValue() &&
            !proto.equals(options.get("proto").getValue())) {
          badUsage("protocol specification in -server(" + proto +
                   ") does not match -proto(" + options.get("proto").getValue() +
                   ").");
        }
      }
      // Leaves only the host part for building the URI.
      server = path[0];
    }
    else
    {
      proto = options.get("proto").getValue();
    }

    // Checked again here because -type may be given while -server holds no type.
    if (options.get("type").hasValue() && !proto.equals("amps")) {
      badUsage("Specification of type requires protocol to be 'amps'.");
    }
    else if (options.get("type").hasValue()) {
      messageType = options.get("type").getValue();
    }
    
    if (!proto.equals("xml") && !proto.equals("fix") &&
        !proto.equals("nvfix") && !proto.equals("amps") &&
        !proto.equals("json")) {
      badUsage("prot argument needs to be 'fix', 'xml', 'nvfix', "
               + "'amps', or 'json'.");
    }

    if (options.get("timeout").hasValue())
    {
      // A non-numeric value throws NumberFormatException out of execute.
      timeout = Integer.parseInt(options.get("timeout").getValue());
    }

    // Without user@ in -server, the operating-system user name is used.
    String userId = userAndServer.length == 2 ? userAndServer[0] : System.getProperty("user.name");
    // The random UUID makes each run's client name distinct.
    String clientName = "spark-subscribe-" + filterUserId(userId) + "-" + UUID.randomUUID().toString();
    Client client = new Client(clientName);
    client.setDisconnectHandler(new SparkDisconnectHandler(timeout));
    long start = System.currentTimeMillis();
    String filteredURI = null;
    try
    {
      if (messageType != null && !messageType.isEmpty()) {
        uriString = "tcp://" + userId + "@" + server + "/" + proto + "/" + messageType;
        // Replaces everything from the first colon in the user id, so "user:pw" prints as
        // "user:*".
        filteredURI = "tcp://" + userId.replaceAll(":.*",":*") + "@" + server + "/" + proto + "/" + messageType;
      }
      else {
        uriString = "tcp://" + userId + "@" + server + "/" + proto;
        filteredURI = "tcp://" + userId.replaceAll(":.*",":*") + "@" + server + "/" + proto;
      }
      client.connect(uriString);
      long connectTime = System.currentTimeMillis() - start;
      client.logon(timeout, createAuthenticator(uriString));
      // Logon time is what remains of the total since start after subtracting connect time.
      long logonTime = System.currentTimeMillis() - start - connectTime;
      System.out.println("Successfully connected to " + filteredURI);
      if (options.get("verbose").hasValue()) {
        System.err.format("Total time: %d ms (connection took %d ms, logon took %d ms.)%n", (connectTime + logonTime), connectTime, logonTime);
      }
    }
    catch (ConnectionException e)
    {
      System.err.println("Unable to connect to AMPS (" + e.toString().trim() + ").");
      System.exit(1);
    }

    client.close();
  }
}
