package continuation;

/**
 * What a suspending block resumes when it completes.
 */
public interface Continuation {
}
