/*
 * Replays a recorded message log against a server at its original pacing. load reads records with
 * LogReader, keeps those that parse and carry message id 0x120001, turns each log timestamp into a
 * System.nanoTime target scaled by rate with idle gaps optionally capped, and swaps the record
 * into the ring of one Processor. Each Processor runs on its own thread with its own client, waits
 * for the target time and sends the record as a publish or delta publish. The volatile _closed and
 * _aborted flags coordinate shutdown: load sets _closed when reading stops, processors exit once
 * their ring is empty, and a disconnect sets _aborted to stop load.
 */
package com.melralia.spark;

import com.melralia.client.Client;
import com.melralia.client.ClientDisconnectHandler;
import com.melralia.client.Message;
import com.melralia.client.exception.AMPSException;
import com.melralia.client.exception.DisconnectedException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class LogReplayer {

    /**
     * Set by load once reading ends; a processor keeps sending until this is set and its ring is
     * empty, so queued records are still published.
     */
    volatile boolean _closed = false;
    /**
     * Set when a processor disconnects or when load cannot create a processor. It stops the
     * reading loop, the wait for ring space and the final drain wait.
     */
    volatile boolean _aborted = false;
    /**
     * Reused by nameHash, which resets it before each name so hashes do not accumulate; only
     * load's thread calls it.
     */
    CRC32 _crc32 = new CRC32();
    /**
     * Given to every processor's client.
     */
    ClientDisconnectHandler _disconnectHandler = null;

    /**
     * Consumer side of one connection: load fills _messageRing and the thread running this
     * processor drains it in order.
     */
    class Processor implements Runnable {
        /**
         * Incremented after each send; summed by reportStatus and by the final drain in load.
         */
        public int _processedCount = 0;
        RingBuffer<Record> _messageRing;
        Client _client;
        Message _message;

        /**
         * Connects and logs on before the ring exists; if either step fails the client is closed
         * and the exception passes to the caller.
         */
        public Processor(String clientName, String uri) throws AMPSException, InstantiationException, IllegalAccessException {
            _client = new Client(clientName);
            _client.setDisconnectHandler(_disconnectHandler);
            try {
                _client.connect(uri);
                _client.logon();
            } catch (AMPSException e) {
                _client.close();
                throw e;
            }
            _message = _client.allocateMessage();
            // 16384 slots whose records come from the Ctor, each with a 4096-byte buffer; load
            // swaps its filled record for the spare one put returns.
            _messageRing = new RingBuffer<Record>(16384, new Ctor<Record>() { public Record newT() { return new Record(4096);}});
        }

        public void run() {
            try {
                int spinCount = 0;
                // Exits only when closed and empty, so records placed before _closed was set are
                // still sent.
                while(!_closed || _messageRing.size() > 0) {
                    Record message = _messageRing.peek();
                    if (null == message) {
                        // Busy-polls 1000 empty peeks, then sleeps 1 ms, trading some latency for
                        // less CPU while idle.
                        if (++spinCount == 1000) {
                            try { Thread.sleep(1); } catch (Exception e) { }
                            spinCount = 0;
                        }
                        continue;
                    }
                    // The message is set from this record's buffer, so the slot is released with
                    // ack only after send returns.
                    _message.setTopic(message._data, message._topicOff, message._topicLen);
                    _message.setData(message._data, message._bodyOff, message._bodyLen);
                    _message.setCommand(message._isDelta ? Message.Command.DeltaPublish : Message.Command.Publish);
                    // Already a System.nanoTime value: load replaced the log timestamp with a
                    // playback target.
                    long playtime = message._timestamp;
                    long now = System.nanoTime();
                    if (now < playtime) {
                        // Sleeps most of the wait and leaves about 1 ms for the spin below, since
                        // sleep can overshoot. For example, 5.3 ms ahead gives 5 - 1 = 4 ms of
                        // sleep, then spinning for the last 1.3 ms.
                        long sleepformillis = ((playtime - now) / 1000000) - 1; // -1 ms error margin
                        if (sleepformillis > 0) {
                            try { 
                                Thread.sleep(sleepformillis);
                            } catch (Exception e) { }
                        }
                        // Busy-waits to the exact target, since Thread.sleep only takes whole
                        // milliseconds.
                        for(;now < playtime; now = System.nanoTime());
                    }
                    _client.send(_message);
                    ++_processedCount;
                    _messageRing.ack();
                }
            } catch (DisconnectedException e) {
                System.err.println("Client " + _client.getName() + " unexpectedly closed.");
                e.printStackTrace();
                _aborted = true;
            }
            // Reached on both normal exit and disconnect.
            _client.close();
        }
    }

    /**
     * Map key whose value can change, so load reuses one probe key for lookups; keys put into the
     * map are fresh instances that are never changed afterwards.
     */
    static class MutableLong {
        long _value;

        public MutableLong(long value) {
            _value = value;
        }

        public int hashCode() {
            // Uses only the low 32 bits, so values differing only above them share a bucket;
            // equals still compares the whole long.
            return ((int) _value);
        }

        public boolean equals(Object obj) {
            return (obj instanceof MutableLong && ((MutableLong)obj)._value == _value);
        }

        public void setValue(long value) {
            _value = value;
        }
    }

	/**
	 * CRC32 of the client-name bytes, a value from 0 to 2^32-1, used as a processor key.
	 */
	long nameHash(byte[] data, int clientNameOff, int clientNameLen) {
        _crc32.reset();
        _crc32.update(data, clientNameOff, clientNameLen);
        return _crc32.getValue();
    }

	/**
	 * Sums every processor's count and starts with a carriage return so each report overwrites the
	 * same console line.
	 */
	long reportStatus(HashMap<MutableLong, Processor> processorMap, int messageCount) {
        long total = 0;
        for (Map.Entry<MutableLong, Processor> e : processorMap.entrySet()) {
            total += e.getValue()._processedCount;
        }
        System.out.printf("\rMessages Read: %-12d Published: %-12d Clients: %-5d", messageCount, total, processorMap.size());
        return total;
    }

    /**
     * Returns how many records the processors sent. maxGapNanos 0 disables gap capping; rate
     * divides log intervals (2 plays twice as fast); clientCount above 0 uses that many fixed
     * clients, otherwise one client per distinct client name in the log.
     */
    int load(String filename, String uri, long maxGapNanos, double rate, int clientCount) throws Exception {
        LogReader reader = new LogReader(filename);
        Calendar calendar = Calendar.getInstance();
        HashMap<MutableLong, Processor> processorMap = new HashMap<MutableLong, Processor>();
        // Fixed processors get keys 0 to clientCount-1 so the round-robin lookup below finds each
        // of them; with clientCount 0 none are made here.
        for (long i = 0; i < clientCount; ++i) {
            Processor processor = new Processor(String.format("spark-replay-%d", i), uri);
            processorMap.put(new MutableLong(i), processor);
            Thread thr = new Thread(processor);
            thr.start();
        }

        int messageCount = 0;
        long logEpoch = 0;
        long playbackEpoch = 0;
        long playbackLast = 0;
        Processor lastProcessor = null;
        // Consecutive records with the same name hash reuse lastProcessor without a map lookup.
        long lastClientNameHash = 0;
        MutableLong clientKey = new MutableLong(0);

        // The record being filled; after each successful put it becomes the spare record the ring
        // handed back.
        Record m = new Record(4096);
        long lastReportTime = System.currentTimeMillis();

        while (!_aborted) {
            long currentTimeMillis = System.currentTimeMillis();
            // Prints status at most every 5 s.
            if (currentTimeMillis - lastReportTime > 5000L) {
                reportStatus(processorMap, messageCount);
                lastReportTime = currentTimeMillis;
            }
            if (!reader.readRecord(m))
                break;

            // Records that fail to parse or have any other message id are skipped and not counted.
            if (!m.parse(calendar) || m._messageId != 0x120001L)
                continue;

            // logEpoch 0 means no record has been accepted yet.
            if (0 == logEpoch) {
                // First message in the log determines the relationship between log time and playback time
                long now = System.nanoTime();
                logEpoch = m._timestamp;
                playbackEpoch = now;
                m._timestamp = now;
                playbackLast = now;
            } else {
                // Use the relative difference between the current log timestamp and the first in the log
                // add it to the epoch for playback.
                long publishOffset = m._timestamp - logEpoch;
                // For example, a record 10 s after the first in the log plays 5 s after
                // playbackEpoch at rate 2.
                publishOffset = (long) (publishOffset / rate);
                long playbackTarget = playbackEpoch + publishOffset;

                // Max gap handling to fast forward through idle periods.
                long playbackElapsedSinceLast = playbackTarget - playbackLast;
                // For example, with a 1 s cap and a target 10 s after the last record, the target
                // moves back 9 s. The log epoch moves forward by the same time in log units (9 s at
                // rate 1, 18 s at rate 2), so later records keep the shortened gap.
                if (0 != maxGapNanos && playbackElapsedSinceLast > maxGapNanos) {
                    long playbackTimeToSkip = playbackElapsedSinceLast - maxGapNanos;
                    playbackTarget -= playbackTimeToSkip;
                    logEpoch += (long) (playbackTimeToSkip * rate);
                }

                // From here _timestamp is the nanoTime target Processor.run waits for.
                m._timestamp = playbackTarget;
                playbackLast = playbackTarget;
            }

            // Pick the processor: round-robin over fixed clients, or by client name hash
            if (clientCount > 0) {
                // messageCount counts placed records, so with 3 clients the records go to keys 0,
                // 1, 2, 0, 1 and so on.
                clientKey.setValue(messageCount % clientCount);
                lastProcessor = processorMap.get(clientKey);
            } else {
                // Names with equal CRC32 values share one processor.
                long clientNameHash = nameHash(m._data, m._clientNameOff, m._clientNameLen);
                if (lastClientNameHash != clientNameHash) {
                    lastClientNameHash = clientNameHash;
                    clientKey.setValue(lastClientNameHash);
                    lastProcessor = processorMap.get(clientKey);
                    if (null == lastProcessor) {
                        // Didn't find in processor map - create a new one if possible.
                        String clientName = new String(m._data, m._clientNameOff, m._clientNameLen);
                        try {
                            lastProcessor = new Processor(clientName, uri);
                        } catch (Exception e) {
                            System.err.println("Replay error: " + e);
                            e.printStackTrace();
                            // Setting _aborted and breaking out ends reading; the record in m is
                            // not sent.
                            _aborted = true;
                            break;
                        }
                        // A new key instance, because clientKey is reused as the probe.
                        processorMap.put(new MutableLong(lastClientNameHash), lastProcessor);
                        Thread thr = new Thread(lastProcessor);
                        thr.start();
                    }
                }
            }
            // Place the parsed message in a spot ring buffer for lastProcessor, to be claimed by the thread running this processor.
            int spinCount = 0;
            Record exchanged = null;
            while (!_aborted) {
                // put returns a spare record when it accepts m and null when the ring is full.
                if (null != (exchanged = lastProcessor._messageRing.put(m))) {
                    m = exchanged;
                    // Counted only once the record is in a ring.
                    ++messageCount;
                    break;
                }
                // Failed to place into the message ring - wait and retry
                if (++spinCount == 1000) {
                    // Keeps reporting status while blocked on a full ring, and sleeps 1 ms every
                    // 1000 retries.
                    currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - lastReportTime > 5000L) {
                        reportStatus(processorMap, messageCount);
                        lastReportTime = currentTimeMillis;
                    }
                    try { Thread.sleep(1); } catch (Exception e) { }
                    spinCount = 0;
                }
            }
            
        }
        // Tells processors to exit once their rings are empty.
        _closed = true;
        int processedCount = 0;
        for (Map.Entry<MutableLong, Processor> e : processorMap.entrySet()) {
            // Polls each ring once a second until it empties, or stops waiting once a processor
            // has disconnected.
            while (!_aborted && e.getValue()._messageRing.size() > 0) {
                Thread.sleep(1000);
            }
            processedCount += e.getValue()._processedCount;
        }
        System.out.println();
        return processedCount;
    }
}
