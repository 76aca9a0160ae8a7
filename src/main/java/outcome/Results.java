package outcome;

public final class Results {
    // A result that is a failure holds its Throwable; it is rethrown before the block goes on.
    public static void throwOnFailure(Object result) {
        if (result instanceof RuntimeException) {
            throw (RuntimeException) result;
        }
        // Checked exceptions and Errors are wrapped, and a result that is not a Throwable passes
        // through.
        if (result instanceof Throwable) {
            throw new RuntimeException((Throwable) result);
        }
    }
}
