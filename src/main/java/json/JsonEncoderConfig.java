package json;

import java.util.Map;
import java.util.function.Function;

/**
 * Turns objects that JSON has no form for into ones it has: an object encoder gives a Map, a value
 * encoder a plain value, and the fallback is used for any other class.
 */
public final class JsonEncoderConfig {
    /**
     * Matched by exact runtime class, so an encoder for a parent class or interface never applies.
     */
    public final Map<Class<?>, Function<Object, Object>> objectEncoders;
    public final Map<Class<?>, Function<Object, Object>> valueEncoders;
    /**
     * Used for every class that has neither kind of encoder, so it must accept any object.
     */
    public final Function<Object, Object> fallbackEncoder;
    public final boolean ignoreNulls;

    public JsonEncoderConfig(Map<Class<?>, Function<Object, Object>> objectEncoders,
            Map<Class<?>, Function<Object, Object>> valueEncoders, Function<Object, Object> fallbackEncoder,
            boolean ignoreNulls) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }
}
