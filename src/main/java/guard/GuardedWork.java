package guard;

/**
 * Work run by a caller that guards it, for example inside the store's lock.
 */
public interface GuardedWork {
    Object execute();
}
