/*
 * Reads newline-terminated records from a file that may be gzip-compressed, copying each into a
 * caller-supplied Record. A growable byte buffer holds the bytes read so far: _readPos marks the
 * start of unconsumed data and _writePos the end of valid data. readRecord scans for '\n',
 * refilling, compacting or doubling the buffer until a line is complete, and returns false when no
 * complete line is found.
 */
package com.melralia.spark;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class LogReader
{
    InputStream _inputStream;
    byte[] _buffer = new byte[4096];
    int _readPos = 0;
    int _writePos = 0;

    public LogReader(String path) throws FileNotFoundException
    {
        // GZIPInputStream reads the header when constructed and throws on non-gzip input. That
        // path closes the file and reopens it uncompressed.
        FileInputStream file = new FileInputStream(path);
        try
        {
            _inputStream = new GZIPInputStream(file);
        }
        catch (Exception ex)
        {
            try { file.close(); } catch (IOException e) { }
            _inputStream = new FileInputStream(path);
        }
    }

    public boolean readRecord(Record message) throws IOException
    {
        // All bytes read have been consumed, so reading restarts at index 0; at end of stream read
        // returns -1 and the scan loop is skipped.
        if (_readPos >= _writePos)
        {
            _writePos = 0;
            _readPos = 0;
            _writePos = _inputStream.read(_buffer, 0, _buffer.length);
        }

        int newline = -1;
        int begin = -1;

        while (newline == -1 && _readPos < _writePos)
        {
            for (int i = _readPos; i < _writePos; ++i)
            {
                if (_buffer[i] == '\n')
                {
                    newline = i;
                    begin = _readPos;
                    _readPos = i + 1;
                    break;
                }
            }
            if (newline == -1)
            {
                if (_writePos >= _buffer.length)
                {
                    // A full buffer starting at 0 holds one partial line, so it is doubled, e.g.
                    // 4096 to 8192 bytes; otherwise the unconsumed tail moves to the front, e.g.
                    // readPos 3000 and writePos 4096 leave 1096 bytes at index 0.
                    if (_readPos == 0)
                    {
                        byte[] newBuf = new byte[2 * _buffer.length];
                        System.arraycopy(_buffer, _readPos, newBuf, 0, _buffer.length - _readPos);
                        _buffer = newBuf;
                    }
                    else
                    {
                        System.arraycopy(_buffer, _readPos, _buffer, 0, _buffer.length - _readPos);
                        _writePos -= _readPos;
                        _readPos = 0;
                    }
                }
                if (_writePos < _buffer.length)
                {
                    _writePos += _inputStream.read(_buffer, _writePos, _buffer.length - _writePos);
                }
            }
        }
        if (newline != -1)
        {
            // The record excludes the '\n'; when the data array is too small it grows to twice the
            // needed size, e.g. 300 bytes gives 600.
            int length = newline - begin;
            if (message._data.length < length)
            {
                message._data = new byte[2 * length];
            }
            System.arraycopy(_buffer, begin, message._data, 0, length);
            message._length = length;
            return true;
        }
        else
        {
            return false;
        }
    }
}
