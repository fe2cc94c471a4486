/*
 * Turns text into nested maps, lists, strings, numbers, booleans and nulls by recursive descent
 * over one shared cursor, index. parse builds a parser and reads a single value. value looks at
 * the next character and hands off to the object, array, string, literal or number reader, and the
 * object and array readers call value again for each member. Each reader starts on its opening
 * character and leaves index just past what it consumed. The static accessors let callers walk the
 * result, returning null or the given fallback when a value has another type.
 */
package selneza.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader for the packaged recipe and tag files, with nothing outside the JDK. Objects
 * become LinkedHashMaps in file order, arrays ArrayLists, whole numbers Longs and other numbers
 * Doubles.
 */
public final class MiniJson {
    /**
     * Read-only input; index is the next unread character and only moves forward.
     */
    private final String text;
    private int index;

    private MiniJson(String text) {
        this.text = text;
    }

    /** Throws IllegalArgumentException, naming the offset, on malformed or trailing input. */
    public static Object parse(String text) {
        MiniJson parser = new MiniJson(text);
        Object value = parser.value();
        parser.skipWhitespace();
        // Anything but whitespace after the first value fails, so "1 2" is rejected at offset 2
        // instead of returning 1.
        if (parser.index != text.length()) throw parser.error("unexpected trailing content");
        return value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> array(Object value) {
        return value instanceof List<?> list ? (List<Object>) list : null;
    }

    public static String string(Object value) {
        return value instanceof String string ? string : null;
    }

    /**
     * Any Number counts, so a Double 2.7 gives 2 through intValue and not the fallback.
     */
    public static int integer(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    public static boolean bool(Object value, boolean fallback) {
        return value instanceof Boolean flag ? flag : fallback;
    }

    private Object value() {
        skipWhitespace();
        if (index >= text.length()) throw error("unexpected end of input");
        char next = text.charAt(index);
        return switch (next) {
            case '{' -> objectValue();
            case '[' -> arrayValue();
            case '"' -> stringValue();
            case 't' -> literal("true", Boolean.TRUE);
            case 'f' -> literal("false", Boolean.FALSE);
            case 'n' -> literal("null", null);
            // Anything not matched above goes to numberValue, which also reports stray characters
            // such as a closing bracket after a trailing comma.
            default -> numberValue();
        };
    }

    private Map<String, Object> objectValue() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // Steps past the '{' that value already saw.
        index++;
        skipWhitespace();
        if (peek('}')) return result;
        do {
            skipWhitespace();
            // Member names must be strings; a bare word or a trailing comma before '}' fails here.
            if (index >= text.length() || text.charAt(index) != '"') throw error("expected a member name");
            String key = stringValue();
            skipWhitespace();
            expect(':');
            // A repeated name replaces the earlier value, but the key keeps its first position in
            // the LinkedHashMap.
            result.put(key, value());
            skipWhitespace();
        } while (peek(','));
        expect('}');
        return result;
    }

    private List<Object> arrayValue() {
        ArrayList<Object> result = new ArrayList<>();
        index++;
        skipWhitespace();
        if (peek(']')) return result;
        do {
            result.add(value());
            skipWhitespace();
        } while (peek(','));
        expect(']');
        return result;
    }

    private String stringValue() {
        StringBuilder out = new StringBuilder();
        index++;
        while (index < text.length()) {
            char character = text.charAt(index++);
            if (character == '"') return out.toString();
            if (character != '\\') {
                out.append(character);
                continue;
            }
            // A backslash as the last character leaves the loop and is reported as an unterminated
            // string.
            if (index >= text.length()) break;
            char escape = text.charAt(index++);
            switch (escape) {
                case '"', '\\', '/' -> out.append(escape);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (index + 4 > text.length()) throw error("truncated unicode escape");
                    try {
                        out.append((char) Integer.parseInt(text.substring(index, index + 4), 16));
                    } catch (NumberFormatException exception) {
                        throw error("invalid unicode escape");
                    }
                    index += 4;
                }
                default -> throw error("invalid escape \\" + escape);
            }
        }
        throw error("unterminated string");
    }

    private Object numberValue() {
        int start = index;
        while (index < text.length() && "+-0123456789.eE".indexOf(text.charAt(index)) >= 0) index++;
        String number = text.substring(start, index);
        if (number.isEmpty()) throw error("unexpected character '" + text.charAt(start) + "'");
        try {
            // Only text with no '.', 'e' or 'E' is tried as a Long: "12" gives Long 12, "1.5"
            // gives Double 1.5, and "99999999999999999999" overflows the long and becomes the
            // Double 1.0E20.
            if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException tooLarge) {
                    // Whole numbers beyond the long range fall through to a double.
                }
            }
            return Double.parseDouble(number);
        } catch (NumberFormatException exception) {
            throw error("invalid number " + number);
        }
    }

    private Object literal(String word, Object value) {
        // The first letter already picked the word, so "tru" or "nul" fails here.
        if (!text.startsWith(word, index)) throw error("unexpected token");
        index += word.length();
        return value;
    }

    private boolean peek(char expected) {
        // Consumes the character only on a match, so callers can test for an optional separator or
        // closing bracket.
        if (index < text.length() && text.charAt(index) == expected) {
            index++;
            return true;
        }
        return false;
    }

    private void expect(char expected) {
        // Whitespace before the expected character is allowed, as between a value and its closing
        // bracket.
        skipWhitespace();
        if (!peek(expected)) throw error("expected '" + expected + "'");
    }

    private void skipWhitespace() {
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) index++;
    }

    private IllegalArgumentException error(String message) {
        // The offset is where the cursor stood when the problem was found, which can be past the
        // start of the bad token.
        return new IllegalArgumentException("JSON " + message + " at offset " + index);
    }
}
