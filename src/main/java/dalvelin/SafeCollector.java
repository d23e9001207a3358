/*
 * Flow collector that passes each emitted value straight to a send channel.
 */
package dalvelin;

import kotlin.Unit;
import kotlinx.coroutines.channels.SendChannel;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class SafeCollector<T> implements FlowCollector<T> {
    private final SendChannel<T> delegate;

    public SafeCollector(SendChannel<? super T> delegate) {
        this.delegate = (SendChannel<T>) delegate;
    }

    @Override
    public Object emit(T value, Continuation<? super Unit> continuation) {
        Object result = delegate.send(value, continuation);
        // send returns the suspension marker when the channel must wait. That marker is passed up
        // so the emitter suspends too, and any other result means the value was sent and emit
        // completes with Unit.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
