package errors;

/**
 * Thrown when a value has no encoder.
 */
public final class EncodingException extends RuntimeException {
    /**
     * Unchecked, so it passes through methods that declare only IOException.
     */
    public EncodingException(String message) {
        super(message);
    }
}
