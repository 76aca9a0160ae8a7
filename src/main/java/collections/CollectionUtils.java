package collections;

import java.util.Collection;

/**
 * Only a Collection's size is read; other iterables are never walked.
 */
public final class CollectionUtils {
    // The size of a collection, else 10 as a starting capacity for an iterable of unknown size.
    public static int sizeOrDefault(Iterable<?> iterable) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
    }
}
