package com.melralia.spark;

import com.melralia.client.fields.Field;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.regex.Pattern;

public class FileScanner implements SparkScanner
{
    private Scanner _scanner = null;
    /**
     * The charset the input is decoded with, so getNext encodes each token back to its bytes.
     */
    private Charset _charset = Charset.defaultCharset();
    
    private static final String LATIN1 = "ISO-8859-1";
    
    public FileScanner(File file) throws FileNotFoundException
    {
        // File input is decoded as ISO-8859-1; the InputStream constructor uses the platform
        // default charset.
        _scanner = new Scanner(file, "ISO-8859-1");
        _charset = Charset.forName(LATIN1);
    }
    
    public FileScanner(InputStream is)
    {
        _scanner = new Scanner(is);
    }
    
    public boolean hasNext()
    {
        return _scanner.hasNext();
    }
    
    public void getNext(Field field)
    {
        String line = _scanner.next();
        // getBytes encodes with the charset the input was decoded with, so the bytes are the
        // input's bytes. Each token gets a fresh array, so position is always 0.
        field.buffer = line.getBytes(_charset);
        field.length = field.buffer.length;
        field.position = 0;
    }
    
    public void useDelimiter(String delim)
    {
        // The delimiter is literal text, so a character such as '|' is not read as a pattern.
        _scanner.useDelimiter(Pattern.quote(delim));
    }
    
    public void close()
    {
        _scanner.close();
    }
}
