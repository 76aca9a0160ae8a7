package text;

/**
 * The ranges of input between the matches of the delimiters.
 */
public final class DelimitedRangesSequence {
    /**
     * Only the iterator keeps a position; the sequence holds none.
     */
    public final CharSequence input;
    public final DelimiterMatcher matcher;

    public DelimitedRangesSequence(CharSequence input, DelimiterMatcher matcher) {
        this.input = input;
        this.matcher = matcher;
    }
}
