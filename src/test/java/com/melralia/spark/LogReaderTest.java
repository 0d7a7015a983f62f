/*
 * Checks LogReader line by line: write puts text into a temporary file, gzipped or plain, and each
 * test reads it back through readRecord into one reused Record, decoding the first _length bytes
 * of its _data. The cases are gzip input, a line far longer than the record's starting buffer, and
 * a last line with no newline.
 */
package com.melralia.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class LogReaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String content, boolean gzip) throws Exception
    {
        File file = folder.newFile();
        // Closing the stream at the end of the try block also writes the gzip trailer, so the file
        // is complete before the reader opens it.
        try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file))
        {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String next(LogReader reader, Record record) throws Exception
    {
        assertTrue(reader.readRecord(record));
        return new String(record._data, 0, record._length, StandardCharsets.UTF_8);
    }

    @Test
    public void readsGzipInput() throws Exception
    {
        // newFile gives the file a .tmp suffix, so the reader has to recognise gzip from the bytes
        // rather than from the name.
        LogReader reader = new LogReader(write("first\nsecond\n", true).getPath());
        Record record = new Record();
        assertEquals("first", next(reader, record));
        assertEquals("second", next(reader, record));
        assertFalse(reader.readRecord(record));
    }

    @Test
    public void readsALineLongerThanItsBuffer() throws Exception
    {
        String longLine = "x".repeat(3000) + "y".repeat(6000);
        LogReader reader = new LogReader(write("short\n" + longLine + "\nlast\n", false).getPath());
        // A 16-byte record has to grow to hold the 9000-character line, and the line after it must
        // still come back intact.
        Record record = new Record(16);
        assertEquals("short", next(reader, record));
        assertEquals(longLine, next(reader, record));
        assertEquals("last", next(reader, record));
    }

    @Test
    public void leavesOutALastLineWithoutANewline() throws Exception
    {
        LogReader reader = new LogReader(write("complete\npartial", false).getPath());
        Record record = new Record();
        assertEquals("complete", next(reader, record));
        assertFalse(reader.readRecord(record));
        assertFalse(reader.readRecord(record));
    }
}
