/*
 * Serializes a value tree, such as one read by MiniJson, back to text by recursing through write
 * with the current indent string, adding two spaces per nesting level. write appends a final
 * newline once, after the whole tree. Map keys go through String.valueOf and then the same quoting
 * as plain strings.
 */
package selneza.core;

import selneza.diagnostics.YbsDiagnostics;

import java.util.Collection;
import java.util.Map;

/**
 * Writes JSON text with two-space indentation: maps in their iteration order, lists and other
 * collections, strings, numbers and booleans. Anything else is written as its string form.
 */
public final class Json {
    private Json() {}

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, "");
        return out.append('\n').toString();
    }

    private static void write(StringBuilder out, Object value, String indent) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number number) {
            // NaN and the infinities have no JSON form.
            boolean finite = !(number instanceof Double || number instanceof Float) || Double.isFinite(number.doubleValue());
            // Integers and longs print as is; a Double NaN or infinity prints as null.
            out.append(finite ? number.toString() : "null");
        } else if (value instanceof Map<?, ?> map) {
            if (map.isEmpty()) {
                out.append("{}");
                // An empty map prints as "{}" rather than a brace pair with a blank line between.
                return;
            }
            String inner = indent + "  ";
            out.append("{\n");
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(",\n");
                first = false;
                out.append(inner);
                YbsDiagnostics.quote(out, String.valueOf(entry.getKey()));
                out.append(": ");
                write(out, entry.getValue(), inner);
            }
            // The closing brace lines up with the opening line, so {"a": [1]} gives the key at two
            // spaces, 1 at four, and ']' at two.
            out.append('\n').append(indent).append('}');
        } else if (value instanceof Collection<?> list) {
            if (list.isEmpty()) {
                out.append("[]");
                return;
            }
            String inner = indent + "  ";
            out.append("[\n");
            boolean first = true;
            for (Object element : list) {
                if (!first) out.append(",\n");
                first = false;
                out.append(inner);
                write(out, element, inner);
            }
            out.append('\n').append(indent).append(']');
        } else {
            // Enums, records and any other object are written as the quoted result of toString.
            YbsDiagnostics.quote(out, String.valueOf(value));
        }
    }
}
