package text;

public final class TextSearch {
    /**
     * Returns the first index at or after startIndex where other occurs, or -1; a negative start
     * counts as 0.
     */
    public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase) {
        String string = text.toString();
        for (int i = Math.max(startIndex, 0); i <= string.length() - other.length(); i++) {
            if (string.regionMatches(ignoreCase, i, other, 0, other.length())) {
                return i;
            }
        }
        return -1;
    }
}
