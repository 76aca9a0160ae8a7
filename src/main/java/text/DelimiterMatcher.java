package text;

import java.util.List;

public final class DelimiterMatcher {
    public final List<String> delimiters;

    public DelimiterMatcher(List<String> delimiters) {
        this.delimiters = delimiters;
    }

    // The index and length of the first delimiter found from start, or null when none is left.
    public int[] find(CharSequence input, int start) {
        // Runs up to input.length() inclusive, so an empty delimiter also matches at the end.
        for (int i = start; i <= input.length(); i++) {
            // At a given index the first listed delimiter wins, not the longest: ["a", "ab"] on
            // "ab" gives {0, 1}.
            for (String delimiter : delimiters) {
                if (input.toString().regionMatches(i, delimiter, 0, delimiter.length())) {
                    return new int[] {i, delimiter.length()};
                }
            }
        }
        return null;
    }
}
