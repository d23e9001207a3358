// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks, CancellationToken),
// which Maven Central does not serve. It holds only what kotlinx-coroutines-play-services uses: a token from
// a CancellationTokenSource, which cancels the tasks of the TaskCompletionSources made with it.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public abstract class CancellationToken {
    /**
     * Real one is public, takes OnTokenCanceledListener and returns the token.
     */
    abstract void onCanceledRequested(Runnable listener);

    static final class Impl extends CancellationToken {
        private final List<Runnable> listeners = new ArrayList<>();
        private boolean canceled;

        @Override
        void onCanceledRequested(Runnable listener) {
            synchronized (this) {
                if (!canceled) {
                    listeners.add(listener);
                    return;
                }
            }
            listener.run();
        }

        void cancel() {
            List<Runnable> toRun;
            synchronized (this) {
                if (canceled) return;
                canceled = true;
                toRun = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (Runnable r : toRun) r.run();
        }
    }
}
