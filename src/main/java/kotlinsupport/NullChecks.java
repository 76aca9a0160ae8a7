package kotlinsupport;

/**
 * Null checks for values that must not be null; each names the value in its exception.
 */
public final class NullChecks {
    public static void checkExpressionNotNull(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void checkParameterNotNull(String name, Object value) {
        if (value == null) {
            // For name "url" the message reads "Parameter specified as non-null is null: url".
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            // No message, unlike the other two checks.
            throw new NullPointerException();
        }
    }
}
