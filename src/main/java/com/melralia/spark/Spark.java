/*
 * Spark picks the command whose name equals args[0] from a fixed table and passes it the whole
 * argument array, name included. If there are no arguments or no name matches, it prints every
 * command name to stderr and exits with status 1.
 */
package com.melralia.spark;

/**
 * Runs the command that args[0] names.
 */
public class Spark
{
    public static void main(String[] args)
    {
        SparkCommand[] commands = {
            new PublishCommand("publish"),
            new SOWCommand("sow"),
            new SubscribeCommand("subscribe"),
            new SOWAndSubscribeCommand("sow_and_subscribe"),
            new PingCommand("ping"),
            new LatencyCommand("latency"),
            new LogReplayCommand()
        };
        for (SparkCommand command : commands)
        {
            // The length check keeps args[0] from being read on an empty array, which then falls
            // through to the usage text.
            if (args.length > 0 && command.getName().equals(args[0]))
            {
                command.execute(args);
                return;
            }
        }
        StringBuilder usage = new StringBuilder("usage: spark <command> [options]\n\ncommands:\n");
        for (SparkCommand command : commands)
            usage.append("  ").append(command.getName()).append("\n");
        System.err.print(usage);
        System.exit(1);
    }
}
