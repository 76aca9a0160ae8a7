/*
 * Lets a for-each loop walk the delimited ranges; each iterator call starts a fresh pass from the
 * start of the input.
 */
package sequences;

import java.util.Iterator;

import ranges.IndexRange;

import text.DelimitedRangesIterator;
import text.DelimitedRangesSequence;

public final class SequenceIterable implements Iterable<IndexRange> {
    public final DelimitedRangesSequence sequence;

    public SequenceIterable(DelimitedRangesSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public Iterator<IndexRange> iterator() {
        return new DelimitedRangesIterator(sequence);
    }
}
