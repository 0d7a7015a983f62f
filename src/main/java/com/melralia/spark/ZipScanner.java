/*
 * Presents each entry of a zip archive as one record: hasNext reports whether entries remain,
 * getNext reads the next entry's whole uncompressed content into a buffer kept across calls and
 * hands that byte range to the given Field, and close closes the archive. useDelimiter is ignored
 * because entries themselves separate records.
 */
package com.melralia.spark;

import com.melralia.client.fields.Field;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipScanner implements SparkScanner
{
    ZipFile _zipFile;
    Enumeration<? extends ZipEntry> _zipEnumeration;
    /**
     * Kept across calls and only ever replaced by a larger array, so later entries reuse earlier
     * capacity.
     */
    byte[] _readBuffer = null;
    /**
     * Zero-length range source for empty entries, avoiding any read.
     */
    byte[] _dummy = new byte[1];

    public ZipScanner(ZipFile zipFile)
    {
        _zipFile = zipFile;
        _zipEnumeration = zipFile.entries();
    }

    @Override
    public boolean hasNext()
    {
        return _zipEnumeration.hasMoreElements();
    }

    @Override
    public void useDelimiter(String delim) { }

    @Override
    public void getNext(Field field) throws IOException
    {
        ZipEntry entry = _zipEnumeration.nextElement();

        if (entry != null)
        {
            long knownSize = entry.getSize();

            // A size of -1 means the archive does not record the entry's size.
            if (knownSize != -1)
            {
                if (knownSize == 0)
                {
                    field.set(_dummy, 0, 0);
                    return;
                }
                // A known size sizes the buffer exactly so reading stops at offset == knownSize;
                // an unknown size starts at 16384 bytes.
                if (_readBuffer == null || _readBuffer.length < knownSize)
                {
                    _readBuffer = new byte[(int)knownSize];
                }
            }
            else if (_readBuffer == null)
            {
                _readBuffer = new byte[16384];
            }

            InputStream is = _zipFile.getInputStream(entry);
            int offset = 0;

            // Read the whole entry, doubling the buffer when the size is unknown
            for (int rc = is.read(_readBuffer, 0, _readBuffer.length);
                 rc != -1; rc = is.read(_readBuffer, offset, _readBuffer.length - offset))
            {
                offset += rc;

                // Stops once the recorded size is read, without growing the buffer or asking for
                // zero more bytes.
                if (offset == knownSize)
                    break;

                // When the buffer fills, it doubles with contents kept: 16384 full becomes 32768.
                if (_readBuffer.length <= offset)
                {
                    byte[] newReadBuffer = new byte[2*_readBuffer.length];
                    System.arraycopy(_readBuffer, 0, newReadBuffer, 0, _readBuffer.length);
                    _readBuffer = newReadBuffer;
                }
            }
            is.close();

            // Only the first offset bytes belong to this entry; the rest may hold data from
            // earlier entries.
            field.set(_readBuffer, 0, offset);
        }
    }

    @Override
    public void close() throws IOException
    {
        _zipFile.close();
    }
}
