/*
 * Writes each raw record as its own entry in a zip archive, with entries named by a running
 * counter; close must be called to finish the archive.
 */
package com.melralia.spark;

import com.melralia.client.fields.Field;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class SparkBinaryOutput {
    long _sequenceNumber = 0;

    FileOutputStream _fos = null;
    ZipOutputStream _zos = null;

    public SparkBinaryOutput(String fileName) throws FileNotFoundException {
        _fos = new FileOutputStream(fileName);
        _zos = new ZipOutputStream(_fos);
    }

    public void write(Field record) throws ZipException, IOException {
        // Names are zero-padded to 19 digits, so entry 42 is 0000000000000000042 and names sort in
        // write order.
        ZipEntry e = new ZipEntry(String.format("%019d", _sequenceNumber++));
        _zos.putNextEntry(e);
        _zos.write(record.buffer, record.position, record.length);
        _zos.closeEntry();
    }

    public void close() throws ZipException, IOException {
        if (_zos != null)
            _zos.close();
    }
}
