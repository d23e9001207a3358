// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks,
// CancellationTokenSource), which Maven Central does not serve. It holds only what
// kotlinx-coroutines-play-services' await()/asTask() use: getToken and cancel.
package com.google.android.gms.tasks;

public class CancellationTokenSource {
    private final CancellationToken.Impl token = new CancellationToken.Impl();

    public CancellationToken getToken() {
        return token;
    }

    public void cancel() {
        token.cancel();
    }
}
