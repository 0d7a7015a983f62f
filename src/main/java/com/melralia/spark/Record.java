/*
 * Holds one log line as raw bytes and parses it in place without building strings. parse walks the
 * first _length bytes once, counting space-separated fields. It fills in the timestamp and message
 * id and, for one message id, offset and length pairs that point back into _data for the client
 * name, topic and body. A caller fills _data and _length, then calls parse with a Calendar that
 * turns the date parts into epoch time. Each call clears the previous results first, so one Record
 * can be reused line after line.
 */
package com.melralia.spark;

import java.util.Calendar;

public class Record {
    /**
     * Buffer the line is read from; every offset below indexes into it, and parse reads only its
     * first _length bytes.
     */
    byte[] _data = null;
    int _length = 0;
    long _messageId = 0;
    long _timestamp = 0;
    /**
     * Offset and length pairs into _data for the client name, topic and body; a zero length means
     * the part was not found by the last parse.
     */
    int _clientNameOff = 0;
    int _clientNameLen = 0;
    int _topicOff = 0;
    int _topicLen = 0;
    int _bodyOff = 0;
    int _bodyLen = 0;
    /**
     * Set when the header's one-letter tag c has a value beginning with d.
     */
    boolean _isDelta = false;

    static class FormatException extends Exception {
        public FormatException(String s) {
            super(s);
        }
    }

    public Record() {
        _data = new byte[4096];
    }

    public Record(int size) {
        _data = new byte[size];
    }

    /**
     * Parses a space separated record: field 0 holds the timestamp, field 3
     * the hexadecimal message id, field 4 the bracketed client name and
     * field 8 the header object followed by the message body. Client name,
     * header and body are only extracted for message id 0x120001, which
     * the log writes 12-0001.
     *
     * @return true if a timestamp and message id were found
     */
    public boolean parse(Calendar calendar) throws FormatException {
        // Every result is reset first so that an early return leaves nothing from the previous
        // line.
        _timestamp = 0;
        _messageId = 0;
        _clientNameOff = 0;
        _clientNameLen = 0;
        _topicOff = 0;
        _topicLen = 0;
        _bodyOff = 0;
        _bodyLen = 0;
        _isDelta = false;

        // Date parts gathered from field 0; accum builds the current decimal number and datepart
        // counts the separators seen so far.
        int year = 0, month = 0, day = 0, hour = 0, min = 0, second = 0, nanos = 0;
        int accum = 0;
        int datepart = 0;

        // Lines shorter than 35 bytes are rejected before any parsing.
        if (_length < 35) {
            return false;
        }

        int field = 0;
        // The field number advances only after a byte is handled, so a space is seen as the last
        // byte of the field it ends, and two spaces in a row count as an empty field.
        for (int i = 0; i < _length; i++) {
            byte b = _data[i];
            switch (field) {
                case 0:
                    // timestamp digits separated by '-', 'T', ':', '.' or ' '
                    if (b != '-' && b != 'T' && b != ':' && b != '.' && b != ' ') {
                        // Digits accumulate most significant first: 5 then 9 gives 59.
                        accum *= 10;
                        accum += b - '0';
                        break;
                    }
                    // Each separator stores the number just finished in the slot for the current
                    // part: year, month, day, hour, minute, second, then the fraction.
                    switch (datepart) {
                        case 0:
                            year = accum;
                            break;
                        case 1:
                            // Calendar months count from zero.
                            month = accum - 1;
                            break;
                        case 2:
                            day = accum;
                            break;
                        case 3:
                            hour = accum;
                            break;
                        case 4:
                            min = accum;
                            break;
                        case 5:
                            second = accum;
                            break;
                        case 6:
                            // Scaling by 100 turns a seven-digit fraction into nanoseconds:
                            // 1234567 gives 123456700.
                            nanos = accum * 100;
                            break;
                        default:
                            break;
                    }
                    accum = 0;
                    // The space that ends field 0 is the seventh separator, so datepart reaches 7
                    // only when the timestamp is complete, fraction included.
                    datepart++;
                    break;
                case 3:
                    // hexadecimal message id
                    if (b >= '0' && b <= '9') {
                        // Each hex digit shifts the id left four bits, and other bytes, lowercase
                        // letters included, are skipped. So 12-0001 builds 0x1, 0x12, 0x120 and on
                        // to 0x120001.
                        _messageId <<= 4;
                        _messageId += b - '0';
                        break;
                    }
                    if (b >= 'A' && b <= 'F') {
                        _messageId <<= 4;
                        _messageId += 10 + (b - 'A');
                    }
                    break;
                case 4:
                    // The offset points just past the '[' and the length is measured at the ']'.
                    if (_messageId == 0x120001L) {
                        if (b == '[') {
                            _clientNameOff = i + 1;
                            break;
                        }
                        if (b == ']') {
                            _clientNameLen = i - _clientNameOff;
                        }
                    }
                    break;
                case 8:
                    // Field 8 must open with the header's '{', otherwise the line is rejected.
                    if (_messageId == 0x120001L) {
                        if (b != '{') {
                            return false;
                        }
                        int tagStart = -1;
                        int tagEnd = -1;
                        int dataStart = -1;
                        int dataEnd = -1;
                        boolean isEscaping = false;
                        // Scans the header from the brace, tracking the positions of the quotes
                        // around the current tag and its value; -1 marks a quote not seen yet.
                        for (int j = i; j < _length; j++) {
                            byte c = _data[j];
                            switch (c) {
                                case '"':
                                    if (tagStart == -1) {
                                        tagStart = j + 1;
                                    } else if (tagEnd == -1) {
                                        // A quote after a backslash belongs to the tag and only
                                        // clears the escape.
                                        if (!isEscaping)
                                            tagEnd = j;
                                        else
                                            isEscaping = false;
                                    } else if (dataStart == -1) {
                                        dataStart = j + 1;
                                    } else if (dataEnd == -1) {
                                        if (!isEscaping) {
                                            dataEnd = j;
                                            // A completed pair whose tag is the single letter t
                                            // gives the topic, and tag c sets the delta flag; all
                                            // other tags are ignored.
                                            int tagLength = tagEnd - tagStart;
                                            if (tagLength == 1 && _data[tagStart] == 't') {
                                                _topicOff = dataStart;
                                                _topicLen = dataEnd - dataStart;
                                            } else if (tagLength == 1 & _data[tagStart] == 'c') {
                                                _isDelta = _data[dataStart] == 'd';
                                            }
                                            // All four positions are cleared so the next quote
                                            // starts a new tag.
                                            dataEnd = -1;
                                            dataStart = -1;
                                            tagEnd = -1;
                                            tagStart = -1;
                                        } else
                                            isEscaping = false;
                                    }
                                    break;
                                case ',':
                                    // A comma after a closed tag but before any value quote means
                                    // the value was unquoted, such as a number, so the pair is
                                    // dropped and scanning moves to the next tag.
                                    if (tagEnd != -1 && dataStart == -1) {
                                        dataEnd = -1;
                                        dataStart = -1;
                                        tagEnd = -1;
                                        tagStart = -1;
                                    }
                                    break;
                                case '\\':
                                    // A backslash escapes only inside an open tag or value; two in
                                    // a row cancel, so an escaped backslash does not escape the
                                    // quote after it.
                                    if ((tagStart != -1 && tagEnd == -1) || (dataStart != -1 && dataEnd == -1)) {
                                        isEscaping = !isEscaping;
                                    }
                                    break;
                                case '}':
                                    // a brace inside a tag or value does not end the header
                                    if (tagStart != -1 && (tagEnd == -1 || dataStart != -1)) {
                                        break;
                                    }
                                    // The body runs from just past the closing brace to the end of
                                    // the line; setting j to _length ends the scan.
                                    _bodyOff = j + 1;
                                    _bodyLen = _length - _bodyOff;
                                    j = _length;
                                    break;
                                default:
                                    // Any other escaped character, such as the n of \n, ends the
                                    // escape.
                                    isEscaping = false;
                                    break;
                            }
                        }
                    }
                    // Field 8 is the last field read for every message id, so the outer loop stops
                    // here.
                    i = _length;
                    break;
                default:
                    break;
            }
            if (b == ' ') {
                field++;
            }
        }

        // A result needs a complete timestamp and a nonzero message id; otherwise false is
        // returned with the timestamp left at 0.
        if (datepart >= 7 && _messageId != 0) {
            // The caller's Calendar supplies the time zone; milliseconds are cleared because set
            // does not touch them, and any old value would leak into the result.
            calendar.set(year, month, day, hour, min, second);
            calendar.set(Calendar.MILLISECOND, 0);
            _timestamp = calendar.getTimeInMillis();
            // Result is in nanoseconds: 1000 ms plus 123456700 ns gives 1123456700.
            _timestamp *= 1000000L;
            _timestamp += nanos;
            return true;
        }
        return false;
    }
}
