package ranges;

/**
 * The indexes from first to last, both included.
 */
public final class IndexRange extends IndexProgression {
    /**
     * Adds nothing to IndexProgression; the bounds are stored as given.
     */
    public IndexRange(int first, int last) {
        super(first, last);
    }
}
