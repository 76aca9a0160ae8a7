/*
 * Writes one value as JSON through an Android JsonWriter that wraps the given writer, recursing
 * into maps and iterables. A class with no built-in form is mapped by its object encoder, else its
 * value encoder, else the fallback, and the mapped result is encoded again. finish flushes once
 * encoding is done.
 */
package json;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.function.Function;

/**
 * Writes a value as JSON to the writer: maps, iterables, strings, numbers and booleans as they are,
 * other objects through the encoders.
 */
public final class JsonStreamEncoder {
    public final Writer writer;
    private final JsonWriter json;
    private final Map<Class<?>, Function<Object, Object>> objectEncoders;
    private final Map<Class<?>, Function<Object, Object>> valueEncoders;
    private final Function<Object, Object> fallbackEncoder;
    private final boolean ignoreNulls;

    public JsonStreamEncoder(Writer writer, Map<Class<?>, Function<Object, Object>> objectEncoders,
            Map<Class<?>, Function<Object, Object>> valueEncoders, Function<Object, Object> fallbackEncoder,
            boolean ignoreNulls) {
        this.writer = writer;
        this.json = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }

    /**
     * Returns this, so calls can be chained before finish.
     */
    public JsonStreamEncoder encode(Object value) throws IOException {
        if (value == null) {
            json.nullValue();
        } else if (value instanceof Boolean) {
            json.value((Boolean) value);
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof CharSequence) {
            // Any CharSequence is written as its toString.
            json.value(value.toString());
        } else if (value instanceof Map) {
            json.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // With ignoreNulls, an entry with a null value is left out entirely, name
                // included; otherwise it is written as null.
                if (entry.getValue() != null || !ignoreNulls) {
                    // A null key becomes the name "null" through String.valueOf.
                    json.name(String.valueOf(entry.getKey()));
                    encode(entry.getValue());
                }
            }
            json.endObject();
        } else if (value instanceof Iterable) {
            json.beginArray();
            for (Object element : (Iterable<?>) value) {
                encode(element);
            }
            json.endArray();
        } else {
            // Encoders are looked up by the exact runtime class, so a subclass does not match its
            // parent's encoder and goes on to the value encoders or the fallback.
            Function<Object, Object> encoder = objectEncoders.get(value.getClass());
            if (encoder == null) {
                encoder = valueEncoders.getOrDefault(value.getClass(), fallbackEncoder);
            }
            // The mapped value is encoded again, so it may be a Map, a list or another class with
            // its own encoder; it must not be of the same class, or encoding recurses until the
            // stack overflows.
            encode(encoder.apply(value));
        }
        return this;
    }

    public void finish() throws IOException {
        json.flush();
    }
}
