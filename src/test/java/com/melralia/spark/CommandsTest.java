/*
 * Each test runs a spark command through standIn.run and compares its stdout, or standIn.err for
 * stderr, with the expected text. Long-running subscribers start as processes through
 * StandIn.start, which feeds their output lines into a queue that StandIn.next reads. The parser
 * and the exit on bad usage are also tested directly.
 */
package com.melralia.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * Each command as Spark runs it, against the stand-in message server.
 */
public class CommandsTest
{
    /**
     * A class rule makes one instance for the whole class, so records published in one test stay
     * visible to later tests. That is why most tests use a topic of their own.
     */
    @ClassRule
    public static StandIn standIn = new StandIn();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The content is written as UTF-8 to a new file in the per-test folder.
     */
    private File file(String content) throws Exception
    {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void pingPrintsTheUriWithThePasswordMasked()
    {
        String out = standIn.run("ping", "-server", "ann:secret@" + standIn.server() + "/amps/json");
        // The password between ':' and '@' is printed as '*', and the user name is kept.
        assertEquals("Successfully connected to tcp://ann:*@" + standIn.server() + "/amps/json", out.trim());
    }

    @Test
    public void publishedRecordsComeBackFromSowAndThroughItsZipFile() throws Exception
    {
        File records = file("{\"id\":1,\"side\":\"buy\"}\n{\"id\":2,\"side\":\"sell\"}\n{\"id\":3,\"side\":\"buy\"}\n");
        standIn.run("publish", "-server", standIn.server(), "-topic", "trades", "-file", records.getPath());
        // The filter keeps records 1 and 3, and sow prints each on its own line in published
        // order.
        assertEquals("{\"id\":1,\"side\":\"buy\"}\n{\"id\":3,\"side\":\"buy\"}\n",
                     standIn.run("sow", "-server", standIn.server(), "-topic", "trades", "-filter", "/side = 'buy'"));

        File zip = new File(folder.getRoot(), "trades.zip");
        // With -file, sow writes into the zip and prints nothing. Publishing that zip to "copied"
        // and querying it back must give all three records in their original order.
        assertEquals("", standIn.run("sow", "-server", standIn.server(), "-topic", "trades", "-file", zip.getPath()));
        standIn.run("publish", "-server", standIn.server(), "-topic", "copied", "-file", zip.getPath());
        assertEquals(new String(Files.readAllBytes(records.toPath()), StandardCharsets.UTF_8),
                     standIn.run("sow", "-server", standIn.server(), "-topic", "copied"));
    }

    @Test
    public void publishSendsTheBytesOfTheFile() throws Exception
    {
        // The ü is a multi-byte UTF-8 character, so any change in how the file's bytes are decoded
        // or sent would change the stored record.
        File records = file("{\"city\":\"Z\u00fcrich\"}\n");
        standIn.run("publish", "-server", standIn.server(), "-topic", "cities", "-file", records.getPath());
        File zip = new File(folder.getRoot(), "cities.zip");
        standIn.run("sow", "-server", standIn.server(), "-topic", "cities", "-file", zip.getPath());
        try (ZipFile stored = new ZipFile(zip))
        {
            // The first zip entry holds the record without its trailing newline.
            assertEquals("{\"city\":\"Z\u00fcrich\"}",
                         new String(stored.getInputStream(stored.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void publishSplitsRecordsAtTheDelimiterCharacter() throws Exception
    {
        File records = file("{\"id\":1}|{\"id\":2}|{\"id\":3}");
        // -delimiter takes a character code in decimal, and 124 is '|'. sow then prints each split
        // record on its own line.
        standIn.run("publish", "-server", standIn.server(), "-topic", "piped", "-file", records.getPath(), "-delimiter", "124");
        assertEquals("{\"id\":1}\n{\"id\":2}\n{\"id\":3}\n", standIn.run("sow", "-server", standIn.server(), "-topic", "piped"));
    }

    @Test
    public void sowReportsAFilterThatTheServerRefuses()
    {
        // A refused filter prints nothing to stdout and reports the error on stderr.
        assertEquals("", standIn.run("sow", "-server", standIn.server(), "-topic", "trades", "-filter", "/side ="));
        assertTrue(standIn.err, standIn.err.startsWith("error executing query:"));
        assertTrue(standIn.err, standIn.err.contains("invalid filter"));
    }

    @Test
    public void subscribeStopsAtItsLimitOfMatchingPublishes() throws Exception
    {
        // Two records are published before subscribing, and -bookmark 0 makes the subscription
        // replay them. Record 2 fails /qty > 1, so the first line is record 1.
        standIn.publish("orders", "{\"id\":1,\"qty\":5}", "{\"id\":2,\"qty\":0}");
        BlockingQueue<String> lines = StandIn.queue();
        Process subscriber = StandIn.start(lines, "subscribe", "-server", standIn.server(), "-topic", "orders",
                                           "-filter", "/qty > 1", "-bookmark", "0", "-limit", "2");
        try
        {
            assertEquals("{\"id\":1,\"qty\":5}", StandIn.next(lines));
            standIn.publish("orders", "{\"id\":3,\"qty\":0}", "{\"id\":4,\"qty\":7}", "{\"id\":5,\"qty\":9}");
            assertEquals("{\"id\":4,\"qty\":7}", StandIn.next(lines));
            // The wait is bounded, so a subscriber that ignores its limit fails the test instead
            // of hanging it.
            assertTrue(subscriber.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, subscriber.exitValue());
            // Record 5 also matches the filter, so an empty queue shows that the limit of 2
            // stopped the output after records 1 and 4.
            assertNull(lines.poll(1, TimeUnit.SECONDS));
        }
        finally
        {
            // The finally block ends the process even when an assertion fails first.
            subscriber.destroy();
        }
    }

    @Test
    public void sowAndSubscribePrintsTheStoredRecordThenNewPublishes() throws Exception
    {
        standIn.publish("quotes", "{\"id\":1}");
        BlockingQueue<String> lines = StandIn.queue();
        // No bookmark is given, so record 1 can only arrive through the sow part of the command.
        Process subscriber = StandIn.start(lines, "sow_and_subscribe", "-server", standIn.server(), "-topic", "quotes");
        try
        {
            assertEquals("{\"id\":1}", StandIn.next(lines));
            standIn.publish("quotes", "{\"id\":2}");
            assertEquals("{\"id\":2}", StandIn.next(lines));
        }
        finally
        {
            subscriber.destroy();
        }
    }

    @Test
    public void latencyPrintsOneNumberPerRecordThatCameBack() throws Exception
    {
        File records = file("{\"id\":1}\n{\"id\":2}\n{\"id\":3}\n");
        String out = standIn.run("latency", "-server", standIn.server(), "-topic", "timed", "-file", records.getPath(),
                                 "-rate", "20");
        String[] figures = out.trim().split("\n");
        // Between one and three figures are accepted, because each record that came back prints
        // one positive number.
        assertTrue(out, figures.length >= 1 && figures.length <= 3 && !figures[0].isEmpty());
        for (String figure : figures)
            assertTrue(figure, Double.parseDouble(figure) > 0);
        // The published total counts all three records, however many came back.
        assertTrue(standIn.err, standIn.err.contains("total messages published: 3"));
    }

    @Test
    public void parseArgsTakesAnOptionFollowedByAnotherAsAFlag()
    {
        PingCommand ping = new PingCommand("ping");
        // -verbose is followed by -server, and -timeout is followed by nothing, so both are flags
        // holding "" and hasValue is true. proto is never given and keeps its default.
        ping.parseArgs(new String[] {"ping", "-verbose", "-server", "localhost:9003", "-timeout"}, 1);
        assertTrue(ping.options.get("verbose").hasValue());
        assertEquals("localhost:9003", ping.options.get("server").getValue());
        assertTrue(ping.options.get("timeout").hasValue());
        assertTrue(ping.options.get("proto").isDefaultValue());
    }

    @Test
    public void aMissingRequiredOptionEndsInUsage() throws Exception
    {
        // ./spark runs with stderr merged into stdout, because badUsage writes to stderr.
        Process ping = new ProcessBuilder("./spark", "ping").redirectErrorStream(true).start();
        String out = new String(ping.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // badUsage exits with status 1.
        assertEquals(1, ping.waitFor());
        assertTrue(out, out.startsWith("Error: required option -server is missing."));
        assertTrue(out, out.contains("usage: spark ping"));
    }
}
