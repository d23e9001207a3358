// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks,
// RuntimeExecutionException), which Maven Central does not serve: Task.getResult wraps a failure in it, and
// kotlinx-coroutines-play-services refers to it.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
