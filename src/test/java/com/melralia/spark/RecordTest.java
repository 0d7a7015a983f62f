/*
 * Checks Record.parse on single trace lines placed straight into a Record's _data. It must fill
 * the timestamp, message id, client and topic offsets, delta flag and body offsets, and find the
 * topic past escaped JSON strings. It must also return false for lines it can't take.
 */
package com.melralia.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

public class RecordTest
{
    private static Record record(String line)
    {
        Record record = new Record(16);
        record._data = line.getBytes(StandardCharsets.UTF_8);
        record._length = record._data.length;
        return record;
    }

    private static String slice(Record r, int offset, int length)
    {
        return new String(r._data, offset, length, StandardCharsets.UTF_8);
    }

    @Test
    public void parseReadsTimestampClientTopicDeltaAndBody() throws Exception
    {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        Record r = record("1970-01-01T00:00:01.1234567 [17] trace: 12-0001 [feed-a] client publish message: "
                          + "{\"c\":\"delta_publish\",\"t\":\"orders\",\"s\":5}{\"id\":1}");
        assertTrue(r.parse(utc));
        // 1.1234567 s after the epoch in UTC is 1123456700 ns, so _timestamp counts nanoseconds
        // and keeps all seven fraction digits.
        assertEquals(1123456700L, r._timestamp);
        // The id 12-0001 is expected as 0x120001.
        assertEquals(0x120001L, r._messageId);
        assertEquals("feed-a", slice(r, r._clientNameOff, r._clientNameLen));
        assertEquals("orders", slice(r, r._topicOff, r._topicLen));
        assertTrue(r._isDelta);
        assertEquals("{\"id\":1}", slice(r, r._bodyOff, r._bodyLen));

        // a calendar for the current time has milliseconds of its own
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.set(Calendar.MILLISECOND, 999);
        assertTrue(r.parse(now));
        // Same value as before: neither the calendar's 999 ms nor its current date carries into
        // the result.
        assertEquals(1123456700L, r._timestamp);
    }

    @Test
    public void parseReadsTheTopicAfterAValueWithEscapes() throws Exception
    {
        Record r = record("2026-08-01T12:00:00.0000000 [17] trace: 12-0001 [feed-a] client publish message: "
                          + "{\"note\":\"say \\\"hi\\\"\\n\",\"t\":\"orders\"}{\"id\":1}");
        assertTrue(r.parse(Calendar.getInstance()));
        assertEquals("orders", slice(r, r._topicOff, r._topicLen));
        assertEquals("{\"id\":1}", slice(r, r._bodyOff, r._bodyLen));
    }

    @Test
    public void parseRejectsAPublishWithoutAHeaderAndAShortRecord() throws Exception
    {
        Calendar calendar = Calendar.getInstance();
        Record noHeader = record("2026-08-01T12:00:00.0000000 [17] trace: 12-0001 [feed-a] client publish message: id=1");
        assertFalse(noHeader.parse(calendar));
        // A rejected line leaves _timestamp at 0.
        assertEquals(0, noHeader._timestamp);
        // A line that ends right after the message id is rejected too.
        assertFalse(record("2026-08-01T12:00:00.0000000 12-0001").parse(calendar));
    }
}
