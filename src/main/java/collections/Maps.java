package collections;

import base.Pair;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    // Keeps the pairs' order; a later pair with the same key replaces the earlier value.
    public static Map<Object, Object> mapOf(Pair... pairs) {
        // With no pairs this returns an empty map that can still be changed.
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /**
     * Unlike mapOf, the result cannot be changed; a put throws UnsupportedOperationException.
     */
    public static Map<Object, Object> singletonMapOf(Pair pair) {
        return Collections.singletonMap(pair.first, pair.second);
    }
}
