package runtime;

/**
 * A mutable slot that a lambda and its enclosing code share.
 */
public final class ObjectHolder {
    /**
     * JobCancellation reads a Thread from this field, so it must be set first.
     */
    public Object value;
}
