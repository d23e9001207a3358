/*
 * Singleton continuation with an empty coroutine context, for calls that need a Continuation but
 * no resumption effect.
 */
package dalvelin;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * A continuation that ignores every result it is resumed with.
 */
final class EmptyContinuation implements Continuation<Object> {
    /**
     * A private constructor keeps INSTANCE the only instance.
     */
    private EmptyContinuation() {
    }

    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final CoroutineContext EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;

    @Override
    public void resumeWith(Object result) {
    }

    @Override
    public CoroutineContext getContext() {
        return EMPTY_CONTEXT;
    }
}
