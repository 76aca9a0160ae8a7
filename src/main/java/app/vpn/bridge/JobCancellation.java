/*
 * Stops a job through an ObjectHolder. invoke binds the holder to a new block through create and
 * runs invokeSuspend at once, which interrupts the job's thread and then blocks until that thread
 * ends.
 */
package app.vpn.bridge;

import base.Unit;

import continuation.Continuation;

import coroutines.CoroutineScope;

import functions.Function2;

import outcome.Results;

import runtime.ObjectHolder;

import suspendimpl.SuspendLambda;

// Cancel the launched job and wait until it has finished
public final class JobCancellation extends SuspendLambda implements Function2 {
  public final ObjectHolder job;

  public JobCancellation(ObjectHolder job, Continuation completion) {
    super(2, completion);
    this.job = job;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new JobCancellation(job, completion);
  }

  @Override
  public final Object invoke(Object value, Object completion) {
    return ((JobCancellation)create((CoroutineScope)value, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    Results.throwOnFailure(result);
    // The holder must already hold the job's Thread; another type fails at the cast.
    Thread thread = (Thread) job.value;
    thread.interrupt();
    try {
      thread.join();
    } catch (InterruptedException e) {
      // If this wait is interrupted, the flag is set again for the caller, and the job may still
      // be running.
      Thread.currentThread().interrupt();
    }
    return Unit.INSTANCE;
  }
}
