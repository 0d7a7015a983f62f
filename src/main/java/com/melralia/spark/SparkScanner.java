/*
 * Supplies delimited records one at a time into a caller's Field until hasNext is false.
 */
package com.melralia.spark;

import com.melralia.client.fields.Field;

import java.io.IOException;

public interface SparkScanner {
	public boolean hasNext();

	public void getNext(Field destination) throws IOException;

	public void useDelimiter(String delimiter);

	public void close() throws IOException;
}
