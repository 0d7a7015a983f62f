/*
 * Runs log_replay in-process against the message server that StandIn starts for the class, feeding
 * it trace logs built by line. It then reads what arrived with sow, and times each replay against
 * its rate and max_gap options. The last test calls LogReplayer.load directly on a server of its
 * own, stops that server mid-replay, and requires the load to end rather than hang.
 */
package com.melralia.spark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * log_replay against the stand-in message server: what lands there, and the pacing.
 */
public class LogReplayTest
{
    @ClassRule
    public static StandIn standIn = new StandIn();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final LocalDateTime START = LocalDateTime.of(2026, 8, 1, 12, 0);

    /** A trace log line, seconds after START. */
    private static String line(double seconds, String messageId, String client, String topic, int id)
    {
        // Seconds become nanoseconds after START; the format then writes the date, T, the time and
        // seven fraction digits from nanos / 100, so 0.01 s gives .0100000.
        LocalDateTime time = START.plusNanos((long) (seconds * 1e9));
        return String.format("%tFT%<tT.%07d [17] trace: %s [%s] client publish message: {\"c\":\"publish\",\"t\":\"%s\"}{\"id\":%d}",
                             time, time.getNano() / 100, messageId, client, topic, id);
    }

    /** Replays the lines and returns how many milliseconds it took. */
    private long replay(List<String> lines, String... options) throws Exception
    {
        File log = folder.newFile();
        Files.write(log.toPath(), lines);
        List<String> args = new ArrayList<String>(List.of("log_replay", "-server", standIn.server(), "-file", log.getPath()));
        args.addAll(List.of(options));
        long start = System.nanoTime();
        standIn.run(args.toArray(new String[0]));
        // Wall time in milliseconds; it includes startup and connecting, which is why the tests'
        // upper bounds leave slack.
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void replaysTheLoggedPublishesOfEachClient() throws Exception
    {
        replay(List.of(line(0, "12-0001", "feed-a", "replayed", 1),
                       line(0.01, "12-0001", "feed-b", "replayed", 2),
                       line(0.02, "12-0002", "feed-a", "replayed", 3),
                       line(0.03, "12-0001", "feed-a", "replayed", 4)));
        // each client name publishes on a connection of its own, so their order at the server may differ
        String[] stored = standIn.run("sow", "-server", standIn.server(), "-topic", "replayed").split("\n");
        Arrays.sort(stored);
        // Only the three 12-0001 lines are expected at the server; the 12-0002 line with id 3 is
        // not.
        assertArrayEquals(new String[] {"{\"id\":1}", "{\"id\":2}", "{\"id\":4}"}, stored);
    }

    @Test
    public void maxGapCutsAnHourLongGapAndKeepsTheRatedPaceAfterIt() throws Exception
    {
        List<String> lines = new ArrayList<String>(List.of(line(0, "12-0001", "feed-a", "gaps", 0)));
        for (int i = 0; i < 10; ++i)
            lines.add(line(3600 + 0.2 * i, "12-0001", "feed-a", "gaps", i + 1));
        // at rate 2: the gap cut to 0.5 s, then nine gaps of 0.1 s
        long millis = replay(lines, "-rate", "2", "-max_gap", "500000");
        // The lower bound of 1400 ms is 500 + 9 × 100 ms: the ten lines after the gap are 0.2 s
        // apart, halved by rate 2.
        assertTrue(millis + " ms", millis >= 1400 && millis < 4000);
        assertEquals(11, standIn.run("sow", "-server", standIn.server(), "-topic", "gaps").split("\n").length);
    }

    @Test
    public void rateReplaysALogInAFractionOfItsSpan() throws Exception
    {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < 8; ++i)
            lines.add(line(i, "12-0001", "feed-a", "paced", i));
        // 7 s of log at rate 7
        long millis = replay(lines, "-rate", "7");
        // Seven seconds of log at rate 7 should take about 1000 ms, the lower bound.
        assertTrue(millis + " ms", millis >= 1000 && millis < 3500);
    }

    @Test
    public void aClientThatDisconnectsWhileItsRingIsFullEndsTheReplay() throws Exception
    {
        StandIn server = new StandIn();
        // A separate server, started by hand rather than as a rule, so that the test can end it
        // with after while the replay runs.
        server.before();
        // the client sends record 0, then waits 2 s for the rest while they fill its ring
        List<String> lines = new ArrayList<String>(List.of(line(0, "12-0001", "feed-a", "full", 0)));
        for (int i = 1; i <= 20000; ++i)
            lines.add(line(2, "12-0001", "feed-a", "full", i));
        File log = folder.newFile();
        Files.write(log.toPath(), lines);
        FutureTask<Integer> load = new FutureTask<Integer>(
            () -> new LogReplayer().load(log.getPath(), "tcp://test@" + server.server() + "/amps", 0, 1.0, 0));
        Thread loader = new Thread(load);
        loader.setDaemon(true);
        loader.start();
        // One second in, record 0 has been sent and the rest still wait for the 2 s mark, so the
        // server goes away while they sit in the ring.
        Thread.sleep(1000);
        server.after();
        assertEquals(1, (int) load.get(20, TimeUnit.SECONDS));
    }
}
