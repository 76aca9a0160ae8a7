/*
 * A two-argument block; Coroutines passes it the scope and null.
 */
package functions;

public interface Function2 {
    Object invoke(Object first, Object second);
}
