/*
 * SparkCommand is the base of the spark commands. It keeps options by name in a LinkedHashMap, so
 * usage lists them in the order they were added, with server, proto and type first. Subclasses add
 * their own options and examples, then implement execute. parseArgs fills the values from argv and
 * then checks the required options, and both failure paths end in badUsage, which exits the
 * process. createAuthenticator hands the URI to the DefaultAuthenticatorFactory that each instance
 * creates for itself.
 */
package com.melralia.spark;

import com.melralia.client.Authenticator;
import com.melralia.client.exception.AuthenticationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A spark command: its name, its -name options and the examples that its usage text shows.
 */
public abstract class SparkCommand
{
    private final String name;
    /**
     * Options are keyed without the leading dash. Adding a name that already exists replaces the
     * option but keeps its original position.
     */
    protected final Map<String, CommandOption> options = new LinkedHashMap<String, CommandOption>();
    private final List<String> examples = new ArrayList<String>();
    private final AuthenticatorFactory authenticatorFactory = new DefaultAuthenticatorFactory();

    public SparkCommand(String name)
    {
        this.name = name;
        // server is required and has no default, so parseArgs ends in usage unless -server is
        // given.
        addOption(new CommandOption("server", "server to connect to: [user[:password]@]host:port[/proto[/type]]", true));
        addOption(new CommandOption("proto", "protocol to use (amps, fix, nvfix, xml, json) (default: amps)", false, "amps"));
        addOption(new CommandOption("type", "message type to use with the amps protocol", false));
    }

    public String getName()
    {
        return name;
    }

    protected void addOption(CommandOption option)
    {
        options.put(option.getName(), option);
    }

    protected void addExample(String example)
    {
        examples.add(example);
    }

    /**
     * Reads "-name value" pairs from argv[start] on. An option followed by nothing or by another
     * -name is a flag.
     */
    protected void parseArgs(String[] argv, int start)
    {
        for (int i = start; i < argv.length; ++i)
        {
            // An argument without a leading dash, or a name not in the map, gives null. badUsage
            // then exits, so setValue below is never reached with null.
            CommandOption option = argv[i].startsWith("-") ? options.get(argv[i].substring(1)) : null;
            if (option == null)
                badUsage("unknown option '" + argv[i] + "'.");
            // For example, with "-verbose -server localhost:9003", -verbose is followed by
            // "-server" and becomes a flag holding "". -server takes the next argument, and ++i
            // steps past it.
            boolean isFlag = i + 1 == argv.length || argv[i + 1].startsWith("-");
            option.setValue(isFlag ? "" : argv[++i]);
        }
        for (CommandOption option : options.values())
        {
            // The check uses isDefaultValue rather than hasValue, so a required option must be
            // given on the command line even if it has a default. A flag counts as given.
            if (option.isRequired() && option.isDefaultValue())
                badUsage("required option -" + option.getName() + " is missing.");
        }
    }

    /**
     * Prints message and this command's usage to stderr and exits with status 1.
     */
    protected void badUsage(String message)
    {
        StringBuilder usage = new StringBuilder();
        usage.append("Error: ").append(message).append("\n\n");
        usage.append("usage: spark ").append(name).append(" [options]\n\n");
        for (CommandOption option : options.values())
        {
            // %-13s pads the name to 13 columns, so descriptions line up for names of up to 13
            // characters.
            usage.append(String.format("  -%-13s %s%s%n", option.getName(), option.getDescription(),
                                       option.isRequired() ? " (required)" : ""));
        }
        if (!examples.isEmpty())
            usage.append("\nExamples:\n");
        for (String example : examples)
            usage.append(example).append("\n\n");
        System.err.print(usage);
        System.exit(1);
    }

    /**
     * The part of userId before the first ':', so that no password goes into a client name.
     */
    protected String filterUserId(String userId)
    {
        // For example, "ann:secret" gives "ann", and a userId with no ':' is returned whole.
        int colon = userId.indexOf(':');
        return colon < 0 ? userId : userId.substring(0, colon);
    }

    protected Authenticator createAuthenticator(String uri) throws AuthenticationException
    {
        return authenticatorFactory.createAuthenticator(uri);
    }

    /**
     * execute is package-private, so only classes in this package can implement it. It receives
     * the full argv, command name included.
     */
    abstract void execute(String[] argv);
}
