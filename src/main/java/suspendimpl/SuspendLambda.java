package suspendimpl;

import continuation.Continuation;

/**
 * A block with its arguments bound by create and its body in invokeSuspend.
 */
public abstract class SuspendLambda implements Continuation {
    // The blocks here run to completion at once, so neither the arity nor a completion is kept.
    public SuspendLambda(int arity, Continuation completion) {
    }

    /**
     * Returns a new block bound to value and leaves this one unchanged.
     */
    public abstract Continuation create(Object value, Continuation completion);

    /**
     * Returns the block's value, or Unit.INSTANCE when it has none.
     */
    public abstract Object invokeSuspend(Object result);
}
