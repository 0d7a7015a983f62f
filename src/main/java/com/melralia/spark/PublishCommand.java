/*
 * Publishes messages to one topic from a zip file (one message per entry), a plain file or
 * standard input. execute parses -server the same way as PingCommand, connects and logs on, opens
 * a SparkScanner, splits input at the delimiter and sends each piece with one reused Message as a
 * publish or delta publish, optionally paced to a fixed rate. The disconnect handler reconnects
 * using uriString. On finishing it prints the count and average rate to stderr.
 */
package com.melralia.spark;

import com.melralia.client.Client;
import com.melralia.client.ClientDisconnectHandler;
import com.melralia.client.Message;
import com.melralia.client.exception.AMPSException;
import com.melralia.client.exception.ConnectionException;
import com.melralia.client.fields.Field;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipFile;

public class PublishCommand extends SparkCommand {

	/**
	 * Counts sends; reported when a send fails and in the final summary.
	 */
	private int messageCount = 0;
        private String uriString = null;
        private final static String LATIN1 = "ISO-8859-1";

	public PublishCommand(String name) {
		super(name);
		addOption(new CommandOption("topic", "topic to publish to", true));
		addOption(new CommandOption("file", "file to publish records from, standard in when omitted.\n\t\tNote that a zip file can be used. The zip file must contain one message per file\n\t\tas produced by amps_sow_dump -z.", false));
		addOption(new CommandOption("delta", "use delta publish", false));
		addOption(new CommandOption("delimiter", "decimal value of message separator character (default 10).\n\t\tUsing a zip file (as produced by amps_sow_dump -z) with the -file option is recommended\n\t\tover use of a delimiter.", false));
		addOption(new CommandOption("timeout", "timeout to wait for logon to return in milliseconds", false));
		addOption(new CommandOption("rate", "decimal value used to send messages\n\t\tat a fixed rate.  '.25' implies 1 message every 4 seconds.\n\t\t'1000' implies 1000 messages per second.",false));

		StringBuilder example = new StringBuilder(1024);
		example.append("  % ./spark publish -server localhost:9003 -topic Trades -file data.fix \n\n");
		example.append("    Connects to the AMPS instance listening on port 9003 and publishes records\n");
		example.append("    found in the 'data.fix' file to topic 'Trades'.");

		addExample(example.toString());
	}
	/**
	 * Reconnects with the saved URI and logon timeout, or ends the process with status 1.
	 */
	private class SparkDisconnectHandler implements ClientDisconnectHandler {
		int timeout = 5000; //Default Timeout
		public SparkDisconnectHandler(int timeout) {
			this.timeout = timeout;
		}
		public void invoke(Client client) {
			System.err.format("DISCONNECTED, trying to reconnect...%n");
			try {
				client.connect(uriString);
				client.logon(timeout,createAuthenticator(uriString));
			} catch (AMPSException e) {
				System.err.println("Unable to re-connect to AMPS (" + e + ").");
				System.exit(1);
			}
		}
	}

	void execute(String[] argv) {

		parseArgs(argv, 1);

		// Splits at the first @ only, separating an optional user id from the server part.
		String[] userAndServer = options.get("server").getValue().split("@", 2);
		String server = userAndServer.length == 2 ? userAndServer[1] : userAndServer[0];
		String topic = options.get("topic").getValue();
    String delimiter = options.get("delimiter").getValue();
    boolean delta = options.get("delta").hasValue();
		int timeout = 5000;
		String fileName = null;
		long nano_interval = 0;
		// Server part forms: host, host/proto, or host/amps/type, where the last part is the
		// message type.
		String[] path = server.split("/");
		String messageType = null;
		String proto = null;

		if (path.length > 1)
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
				if (!options.get("proto").isDefaultValue() &&
						!proto.equals(options.get("proto").getValue())) {
					badUsage("protocol specification in -server(" + proto +
							") does not match -proto(" + options.get("proto").getValue() +
							").");
				}
				// A type in -server is only valid with the amps protocol.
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
			server = path[0];
		}
		else
		{
			proto = options.get("proto").getValue();
		}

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

		if (options.get("file").hasValue())
			fileName = options.get("file").getValue();
		if (options.get("rate").hasValue())
		{
			// Interval in ns between sends, 1e9 / rate rounded: rate 0.25 gives 4,000,000,000 ns
			// (one every 4 s) and 1000 gives 1,000,000 ns; without -rate it stays 0 and sends are
			// not paced.
			nano_interval = Math.round(1/Double.valueOf(options.get("rate").getValue()) * Math.pow(10, 9));
		}
		if (options.get("timeout").hasValue())
			timeout = Integer.parseInt(options.get("timeout").getValue());

		String userId = userAndServer.length == 2 ? userAndServer[0] : System.getProperty("user.name");
		// The random UUID keeps client names distinct between runs.
		String clientName = "spark-publish-" + filterUserId(userId) + "-" + UUID.randomUUID().toString();
		Client client = new Client(clientName);
		client.setDisconnectHandler(new SparkDisconnectHandler(timeout));
		try {
			if (messageType != null && !messageType.isEmpty()) {
				uriString = "tcp://" + userId + "@" + server + "/" + proto + "/" + messageType;
      }
			else {
				uriString = "tcp://" + userId + "@" + server + "/" + proto;
      }
			client.connect(uriString);
			client.logon(timeout,createAuthenticator(uriString));
		} catch (ConnectionException e) {
			System.err.println("Unable to connect to AMPS (" + e + ").");
			System.exit(1);
		}

		long start = 0;
		SparkScanner scanner;
		try {
			if (fileName != null) {
				try {
					// Tries the file as a zip first; any failure there falls back to reading it as
					// a plain file, and a missing file then reaches the FileNotFoundException
					// handler.
					scanner = new ZipScanner(new ZipFile(fileName));
				} catch (Exception e) {
					scanner = new FileScanner(new File(fileName));
				}
      } else {
				scanner = new FileScanner(System.in);
      }
			start = System.currentTimeMillis();

			try {
				// One Message is reused: command and topic are set once, only the data changes per
				// send.
				Message message = client.allocateMessage();
				if (delta) {
					message.setCommand(Message.Command.DeltaPublish);
        }
				else {
					message.setCommand(Message.Command.Publish);
        }
				message.setTopic(topic);
				if (delimiter!=null) {
					try {
						// The option is a decimal character code, for example 10 for newline or
						// 124 for '|'.
						String strDelim = Character.toString((char) Integer.parseInt(delimiter));
						scanner.useDelimiter(strDelim);
					} catch (NumberFormatException nfex) {
						System.err.println("Delimiter is not a valid integer");
						System.exit(1);
					}
				} else {
					// By default input is split at the platform line separator.
					scanner.useDelimiter(System.getProperty("line.separator"));
				}
				// Starting the schedule now makes the first send immediate.
				long nextPubTime = System.nanoTime();
        Field field = new Field();
				while (scanner.hasNext()) {
          scanner.getNext(field);
					message.getDataRaw().set(field.buffer, field.position, field.length);
          // The schedule advances from its previous slot, not from the actual send time, so after
          // a stall the following messages go out back-to-back until caught up; with interval 0
          // the spin never waits.
          while(nextPubTime > System.nanoTime()) {/* spin */}
          nextPubTime+=nano_interval;
					client.send(message);
					messageCount++;
				}
			} catch (IOException e) {
				System.err.println("Error: IO error reading file: " + e);
				System.exit(1);
			} catch (AMPSException e) {
				// A failed send ends the process, reporting how many were published before it.
				System.err.format("Error: disconnected (total messages published: %d) [%s]%n", messageCount, e);
				System.exit(1);
			}
			try {
				// Close failures are ignored; publishing is already over.
				scanner.close();
			} catch (Exception e) {
				// Do nothing
			}

		} catch (FileNotFoundException e) {
			badUsage("file '" + fileName + "' not found");
		}
		client.close();

		// Elapsed time runs from when the scanner opened, so connect and logon are excluded; for
		// example 500 messages in 250 ms prints 2000.00/s.
		long elapsed = System.currentTimeMillis() - start;
		System.err.format("total messages published: %d (%.2f/s)\n", messageCount, (1000.0 * messageCount / elapsed));
	}
}
