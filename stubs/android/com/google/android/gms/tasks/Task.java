// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks, Task), which Maven
// Central does not serve. It holds only the members this SDK and kotlinx-coroutines-play-services' await()
// call. Tasks are made and completed through TaskCompletionSource.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isCanceled();

    /** Throws IllegalStateException before completion, RuntimeExecutionException if the task failed. */
    public abstract TResult getResult();

    public abstract Exception getException();

    /** The listener runs on the executor once the task completes (at once if it already has). */
    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
