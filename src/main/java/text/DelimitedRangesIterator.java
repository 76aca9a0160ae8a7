/*
 * Walks the input between delimiter matches as inclusive IndexRanges. rangeStart marks where the
 * current range begins and searchFrom where the next search starts. When no match is left, the
 * rest of the input becomes the last range and the iterator ends.
 */
package text;

import java.util.Iterator;

import ranges.IndexRange;

public final class DelimitedRangesIterator implements Iterator<IndexRange> {
    public final DelimitedRangesSequence sequence;
    private int rangeStart;
    private int searchFrom;
    private boolean finished;

    public DelimitedRangesIterator(DelimitedRangesSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public boolean hasNext() {
        return !finished;
    }

    @Override
    public IndexRange next() {
        int[] match = sequence.matcher.find(sequence.input, searchFrom);
        if (match == null) {
            finished = true;
            return new IndexRange(rangeStart, sequence.input.length() - 1);
        }
        IndexRange range = new IndexRange(rangeStart, match[0] - 1);
        // For "a,b" split on ",": a match at 1 gives the range 0..0 and rangeStart 2. Then no
        // match is left, so the last range is 2..2.
        rangeStart = match[0] + match[1];
        // An empty delimiter matches where it stands, so the next search starts one further.
        searchFrom = rangeStart + (match[1] == 0 ? 1 : 0);
        return range;
    }
}
