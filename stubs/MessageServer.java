/*
 * Stand-in for the publish/subscribe message server that spark talks to, which can't be had here.
 * Run it with `java stubs/MessageServer.java PORT`: it listens on 127.0.0.1:PORT, serves each
 * client on a thread of its own and speaks the wire format described at the top of
 * src/main/java/com/melralia/client/Client.java.
 *
 * What it does: acks logon (it checks no credentials) and each frame that carries a cid, before
 * anything else that answers it; keeps every publish of a topic, in order, with its sequence number
 * as its bookmark (it keys nothing); sends each publish to the subscriptions on its topic whose
 * filter matches; answers sow with group_begin, the matching stored messages as of its bookmark
 * (those at or below it), sorted by its orderby (/field ASC or DESC, comma-separated; a record
 * without the field last), at most top_n, and group_end; replays a subscribe from a bookmark (a
 * sequence number, 0: all) before going live; and drops a connection's subscriptions when it
 * ends. Filters: /field OP value, OP one of = != < <= > >=, value a 'string' or a number, joined
 * by AND; the field is a JSON key, an XML element, or a FIX/NVFIX tag (fields split by byte 1);
 * numbers compare as numbers.
 *
 * Left out: batch_size, the options (oof, live, send_keys, no_empties, max_backlog), the pretty
 * logon option and ack frames; it never sends oof.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageServer
{
    record Stored(long seq, String topic, String correlationId, byte[] body) {}

    record Condition(String field, String op, String text, Double number) {}

    record Subscription(Connection connection, String topic, String subId, List<Condition> filter) {}

    static final String NUMBER = "-?\\d+(?:\\.\\d+)?";

    static final Pattern CONDITION = Pattern.compile(
        "\\s*/(\\w+)\\s*(!=|<=|>=|=|<|>)\\s*(?:'([^']*)'|(" + NUMBER + "))\\s*(?:AND\\s+|$)");

    static final Pattern ORDER_KEY = Pattern.compile("\\s*/(\\w+)(?:\\s+(ASC|DESC))?\\s*");

    /** Guards topics and subscriptions. */
    static final Object LOCK = new Object();
    static final Map<String, List<Stored>> topics = new HashMap<>();
    static final List<Subscription> subscriptions = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("message server stand-in listening on " + server.getLocalSocketAddress());
        while (true)
            new Thread(new Connection(server.accept())).start();
    }

    static class Connection implements Runnable
    {
        final Socket socket;
        final DataOutputStream out;

        Connection(Socket socket) throws IOException
        {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public void run()
        {
            try (socket)
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true)
                {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    Map<String, String> headers = new LinkedHashMap<>();
                    int position = 0;
                    while (frame[position] != '\n')
                    {
                        int end = position;
                        while (frame[end] != '\n')
                            ++end;
                        String line = new String(frame, position, end - position, StandardCharsets.UTF_8);
                        int eq = line.indexOf('=');
                        headers.put(line.substring(0, eq), line.substring(eq + 1));
                        position = end + 1;
                    }
                    byte[] body = new byte[frame.length - position - 1];
                    System.arraycopy(frame, position + 1, body, 0, body.length);
                    handle(headers, body);
                }
            }
            catch (IOException e)
            {
                // the client went away
            }
            finally
            {
                synchronized (LOCK)
                {
                    subscriptions.removeIf(s -> s.connection() == this);
                }
            }
        }

        /** Sends a frame of the given key, value pairs (a null value is left out) and body. */
        void send(byte[] body, String... keyValues)
        {
            StringBuilder header = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2)
                if (keyValues[i + 1] != null)
                    header.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
            byte[] head = header.append('\n').toString().getBytes(StandardCharsets.UTF_8);
            try
            {
                synchronized (out)
                {
                    out.writeInt(head.length + body.length);
                    out.write(head);
                    out.write(body);
                    out.flush();
                }
            }
            catch (IOException e)
            {
                // its reader thread sees the end and drops its subscriptions
            }
        }

        void deliver(String command, String idKey, String id, Stored s)
        {
            send(s.body(), "c", command, idKey, id, "topic", s.topic(), "bookmark", Long.toString(s.seq()),
                 "correlation_id", s.correlationId());
        }

        void handle(Map<String, String> h, byte[] body)
        {
            String command = h.getOrDefault("c", "");
            String topic = h.get("topic");
            switch (command)
            {
                case "logon" -> send(new byte[0], "c", "ack", "cid", h.get("cid"), "status", "success");
                case "publish", "delta_publish" -> {
                    synchronized (LOCK)
                    {
                        List<Stored> stored = topics.computeIfAbsent(topic, t -> new ArrayList<>());
                        Stored s = new Stored(stored.size() + 1, topic, h.get("correlation_id"), body);
                        stored.add(s);
                        for (Subscription sub : subscriptions)
                            if (sub.topic().equals(topic) && matches(sub.filter(), body))
                                sub.connection().deliver("publish", "sub_id", sub.subId(), s);
                    }
                }
                case "subscribe", "delta_subscribe", "sow", "sow_and_subscribe", "sow_and_delta_subscribe" -> query(command, h);
                default -> { }
            }
        }

        void query(String command, Map<String, String> h)
        {
            boolean sow = command.startsWith("sow");
            boolean subscribe = command.endsWith("subscribe");
            List<Condition> filter;
            Comparator<Stored> order;
            long after, asOf;
            int topN;
            try
            {
                filter = parseFilter(h.get("filter"));
                order = parseOrderBy(h.get("orderby"));
                after = sow || h.get("bookmark") == null ? -1 : Long.parseLong(h.get("bookmark"));
                asOf = !sow || h.get("bookmark") == null ? Long.MAX_VALUE : Long.parseLong(h.get("bookmark"));
                topN = h.get("top_n") == null ? Integer.MAX_VALUE : Integer.parseInt(h.get("top_n"));
            }
            catch (IllegalArgumentException e)
            {
                send(new byte[0], "c", "ack", "cid", h.get("cid"), "status", "failure", "reason", e.getMessage());
                return;
            }
            String topic = h.get("topic");
            synchronized (LOCK)
            {
                send(new byte[0], "c", "ack", "cid", h.get("cid"), "status", "success");
                List<Stored> stored = topics.getOrDefault(topic, List.of());
                String queryId = h.get("query_id");
                if (sow)
                {
                    send(new byte[0], "c", "group_begin", "query_id", queryId);
                    stored.stream().filter(s -> s.seq() <= asOf && matches(filter, s.body())).sorted(order).limit(topN)
                          .forEach(s -> deliver("sow", "query_id", queryId, s));
                    send(new byte[0], "c", "group_end", "query_id", queryId);
                }
                if (subscribe)
                {
                    for (Stored s : stored)
                        if (after >= 0 && s.seq() > after && matches(filter, s.body()))
                            deliver("publish", "sub_id", h.get("sub_id"), s);
                    subscriptions.add(new Subscription(this, topic, h.get("sub_id"), filter));
                }
            }
        }
    }

    static List<Condition> parseFilter(String filter)
    {
        List<Condition> conditions = new ArrayList<>();
        if (filter == null)
            return conditions;
        Matcher m = CONDITION.matcher(filter);
        for (int position = 0; position < filter.length(); position = m.end())
        {
            if (!m.region(position, filter.length()).lookingAt())
                throw new IllegalArgumentException("invalid filter: " + filter);
            conditions.add(new Condition(m.group(1), m.group(2), m.group(3),
                                         m.group(4) == null ? null : Double.valueOf(m.group(4))));
        }
        return conditions;
    }

    /** Sorts by each /field of a comma-separated orderby, ASC unless DESC, a record without it last. */
    static Comparator<Stored> parseOrderBy(String orderBy)
    {
        Comparator<Stored> order = (x, y) -> 0;
        if (orderBy == null)
            return order;
        for (String key : orderBy.split(","))
        {
            Matcher m = ORDER_KEY.matcher(key);
            if (!m.matches())
                throw new IllegalArgumentException("invalid orderby: " + orderBy);
            String field = m.group(1);
            Comparator<String> values = (a, b) -> {
                Integer compared = compare(a, b, b.matches(NUMBER) ? Double.valueOf(b) : null);
                return compared != null ? compared : a.compareTo(b);
            };
            order = order.thenComparing(s -> lookup(new String(s.body(), StandardCharsets.UTF_8), field),
                                        Comparator.nullsLast("DESC".equals(m.group(2)) ? values.reversed() : values));
        }
        return order;
    }

    static boolean matches(List<Condition> filter, byte[] body)
    {
        String text = new String(body, StandardCharsets.UTF_8);
        for (Condition c : filter)
        {
            String value = lookup(text, c.field());
            if (value == null)
                return false;
            Integer compared = compare(value, c.text(), c.number());
            if (compared == null)
                return false;
            boolean holds = switch (c.op())
            {
                case "=" -> compared == 0;
                case "!=" -> compared != 0;
                case "<" -> compared < 0;
                case "<=" -> compared <= 0;
                case ">" -> compared > 0;
                default -> compared >= 0;
            };
            if (!holds)
                return false;
        }
        return true;
    }

    /** value against number where one is given, else against text; null where value is then no number. */
    static Integer compare(String value, String text, Double number)
    {
        if (number == null)
            return value.compareTo(text);
        try
        {
            return Double.compare(Double.parseDouble(value), number);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** The field's value as a JSON key, an XML element or a FIX/NVFIX tag, or null. */
    static String lookup(String body, String field)
    {
        Matcher json = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\]\\s]+))").matcher(body);
        if (json.find())
            return json.group(1) != null ? json.group(1) : json.group(2);
        Matcher xml = Pattern.compile("<" + field + ">([^<]*)</" + field + ">").matcher(body);
        if (xml.find())
            return xml.group(1);
        for (String tag : body.split("\u0001"))
            if (tag.startsWith(field + "="))
                return tag.substring(field.length() + 1);
        return null;
    }
}
