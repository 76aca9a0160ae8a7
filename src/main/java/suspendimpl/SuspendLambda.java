package suspendimpl;

import continuation.Continuation;

/**
 * A block with its arguments bound by create and its body in invokeSuspend.
 */
public abstract class SuspendLambda implements Continuation {
    public final int arity;
    public final Continuation completion;

    public SuspendLambda(int arity, Continuation completion) {
        this.arity = arity;
        this.completion = completion;
    }

    public abstract Continuation create(Object value, Continuation completion);

    public abstract Object invokeSuspend(Object result);
}
