package resources;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
    // Closes after a block; a failure while closing is kept on the block's own failure, if any.
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            // With no earlier failure, a failure while closing is thrown to the caller.
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            // Here the close failure is only attached, and the caller still throws cause.
            cause.addSuppressed(closeFailure);
        }
    }
}
