/*
 * Starts the message server as a separate JVM on a free loopback port before a test class, and
 * destroys it after. run calls Spark.main in this JVM with System.out and System.err captured, and
 * publish writes records to a temporary file and runs spark publish on it. start, next and queue
 * run ./spark as a process and collect its stdout lines.
 */
package com.melralia.spark;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in message server (stubs/MessageServer.java) on a free loopback port for a
 * test class, and runs spark commands against it.
 */
public class StandIn extends ExternalResource
{
    private Process server;
    private int port;
    /** What the last run printed to stderr. */
    String err = "";

    @Override
    protected void before() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket closes at once so that the
        // server process can bind it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = probe.getLocalPort();
        }
        // Runs the server source file with this JVM's own java launcher; its output is discarded.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MessageServer.java",
                                    Integer.toString(port))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls every 100 ms until a connection succeeds, and rethrows the last failure once 60 s
        // have passed or the process has died.
        for (long deadline = System.currentTimeMillis() + 60000; ; Thread.sleep(100))
        {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
            {
                return;
            }
            catch (IOException e)
            {
                if (System.currentTimeMillis() > deadline || !server.isAlive())
                    throw e;
            }
        }
    }

    @Override
    protected void after()
    {
        server.destroy();
    }

    String server()
    {
        return "127.0.0.1:" + port;
    }

    /**
     * Runs a command in this JVM through Spark.main; returns its stdout and keeps its stderr.
     */
    String run(String... args)
    {
        PrintStream out = System.out, errStream = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream(), capturedErr = new ByteArrayOutputStream();
        // Autoflush streams, so everything printed is in the buffers when main returns.
        System.setOut(new PrintStream(captured, true));
        System.setErr(new PrintStream(capturedErr, true));
        try
        {
            Spark.main(args);
        }
        finally
        {
            // Restored in finally so that an exception from main still leaves the real streams in
            // place; err then keeps its previous value.
            System.setOut(out);
            System.setErr(errStream);
        }
        err = capturedErr.toString();
        return captured.toString();
    }

    /**
     * Publishes the records, one a line, to topic with spark publish.
     */
    void publish(String topic, String... records) throws IOException
    {
        File file = File.createTempFile("records", ".txt");
        // Deleted only when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(records));
        run("publish", "-server", server(), "-topic", topic, "-file", file.getPath());
    }

    /**
     * Starts ./spark as a process; its stdout lines go to lines.
     */
    static Process start(BlockingQueue<String> lines, String... args) throws IOException
    {
        String[] command = new String[args.length + 1];
        command[0] = "./spark";
        System.arraycopy(args, 0, command, 1, args.length);
        // ./spark resolves against the working directory; its stderr is discarded.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // A daemon thread copies stdout lines into the queue until end of stream or a read error.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
            {
                for (String line = in.readLine(); line != null; line = in.readLine())
                    lines.add(line);
            }
            catch (IOException e)
            {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    static String next(BlockingQueue<String> lines) throws InterruptedException
    {
        // Waits up to 20 s and returns null if no line came.
        return lines.poll(20, TimeUnit.SECONDS);
    }

    static BlockingQueue<String> queue()
    {
        return new LinkedBlockingQueue<String>();
    }
}
