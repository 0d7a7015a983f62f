/*
 * Message holds one frame as the Client writes and reads it: a command code, header values kept in
 * insertion order, and two Field views for the body and the correlation id. Client reaches the
 * headers through the package-private get, set and _headers, and turns codes into wire names and
 * back with nameOf and commandOf, which walk the two parallel arrays CODES and NAMES. Each named
 * setter goes through set, so passing null drops that header instead of storing it.
 */
package com.melralia.client;

import com.melralia.client.fields.Field;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One frame of the wire format that Client describes: a command, header values by key, a
 * correlation id and a body. The data and correlation id are Field views that a caller may set.
 */
public class Message
{
    /**
     * Each code is a distinct power of two.
     */
    public static class Command
    {
        public static final int Publish = 1;
        public static final int DeltaPublish = 2;
        public static final int Subscribe = 4;
        public static final int SOW = 8;
        public static final int DeltaSubscribe = 16;
        public static final int Logon = 32;
        public static final int Ack = 64;
        public static final int SOWAndSubscribe = 256;
        public static final int SOWAndDeltaSubscribe = 1024;
        public static final int GroupBegin = 8192;
        public static final int GroupEnd = 16384;
        public static final int OOF = 32768;
    }

    public static class Options
    {
        /**
         * None is null, so setOptions(Options.None) goes through set and removes the options
         * header.
         */
        public static final String None = null;
    }

    /**
     * CODES and NAMES are parallel, so index i of one matches index i of the other; for example,
     * index 6 pairs Ack (64) with "ack". A new command needs an entry in both arrays at the same
     * position.
     */
    private static final int[] CODES = {Command.Publish, Command.DeltaPublish, Command.Subscribe,
        Command.SOW, Command.DeltaSubscribe, Command.Logon, Command.Ack, Command.SOWAndSubscribe,
        Command.SOWAndDeltaSubscribe, Command.GroupBegin, Command.GroupEnd, Command.OOF};
    private static final String[] NAMES = {"publish", "delta_publish", "subscribe",
        "sow", "delta_subscribe", "logon", "ack", "sow_and_subscribe",
        "sow_and_delta_subscribe", "group_begin", "group_end", "oof"};

    /**
     * 0 is in no entry of CODES, so nameOf gives null for a message whose command was never set or
     * was decoded from an unknown name.
     */
    private int _command = 0;
    /**
     * LinkedHashMap keeps first-insertion order, so Client.send writes headers in the order they
     * were first set, and setting a key again keeps its place.
     */
    final Map<String, String> _headers = new LinkedHashMap<String, String>();
    private final Field _data = new Field();
    private final Field _correlationId = new Field();

    /**
     * The command's code for its wire name, 0 for an unknown name.
     */
    static int commandOf(String name)
    {
        // A linear search by name; for example, "sow" is found at index 3 and gives CODES[3],
        // which is 8.
        for (int i = 0; i < NAMES.length; ++i)
            if (NAMES[i].equals(name))
                return CODES[i];
        return 0;
    }

    /**
     * The reverse search over CODES; it gives null for any code not in the table, 0 included.
     */
    static String nameOf(int command)
    {
        for (int i = 0; i < CODES.length; ++i)
            if (CODES[i] == command)
                return NAMES[i];
        return null;
    }

    String get(String key)
    {
        return _headers.get(key);
    }

    /**
     * A null value removes the header.
     */
    void set(String key, String value)
    {
        if (value == null)
            _headers.remove(key);
        else
            _headers.put(key, value);
    }

    public int getCommand()
    {
        return _command;
    }

    public void setCommand(int command)
    {
        _command = command;
    }

    public void setTopic(String topic)
    {
        set("topic", topic);
    }

    /**
     * The bytes are decoded to a String right away, so the topic keeps no reference to buffer,
     * unlike setData.
     */
    public void setTopic(byte[] buffer, int position, int length)
    {
        set("topic", new String(buffer, position, length, StandardCharsets.UTF_8));
    }

    public void setData(byte[] buffer, int position, int length)
    {
        // This keeps the caller's array. Client.decode passes the whole frame with the body's
        // offset, so a received message shares that frame array.
        _data.set(buffer, position, length);
    }

    public String getData()
    {
        // The body is decoded on every call. It expects a body to be set, because on a new Message
        // the buffer is null and the String constructor throws NullPointerException.
        return new String(_data.buffer, _data.position, _data.length, StandardCharsets.UTF_8);
    }

    public Field getDataRaw()
    {
        // This returns the live Field rather than a copy, so a change made through it alters what
        // Client.send writes as the body.
        return _data;
    }

    public Field getCorrelationIdRaw()
    {
        return _correlationId;
    }

    /**
     * sendAndWait keys its pending ack by this "cid" value, and dispatch looks the ack up by the
     * same value.
     */
    public void setCommandId(CommandId id)
    {
        set("cid", id.toString());
    }

    public void setSubId(CommandId id)
    {
        set("sub_id", id.toString());
    }

    public void setQueryId(CommandId id)
    {
        set("query_id", id.toString());
    }

    /**
     * The number is written in decimal, so 100 is sent as batch_size=100.
     */
    public void setBatchSize(int batchSize)
    {
        set("batch_size", Integer.toString(batchSize));
    }

    public void setTopN(int topN)
    {
        set("top_n", Integer.toString(topN));
    }

    public void setFilter(String filter)
    {
        set("filter", filter);
    }

    public void setOrderBy(String orderBy)
    {
        set("orderby", orderBy);
    }

    public void setOptions(String options)
    {
        set("options", options);
    }

    public void setBookmark(String bookmark)
    {
        set("bookmark", bookmark);
    }
}
