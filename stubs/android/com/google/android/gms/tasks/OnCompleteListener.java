// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks, OnCompleteListener),
// which Maven Central does not serve; kotlinx-coroutines-play-services' await() implements it.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
