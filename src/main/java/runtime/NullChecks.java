package runtime;

/**
 * The bridge packages' names for the null checks of kotlinsupport.NullChecks.
 */
public final class NullChecks {
    public static void checkParameter(String name, Object value) {
        // The messages are the same as in kotlinsupport.NullChecks; only the method names differ.
        kotlinsupport.NullChecks.checkParameterNotNull(name, value);
    }

    public static void checkExpression(String expression, Object value) {
        kotlinsupport.NullChecks.checkExpressionNotNull(expression, value);
    }

    public static void checkNotNull(Object value) {
        kotlinsupport.NullChecks.checkNotNull(value);
    }
}
