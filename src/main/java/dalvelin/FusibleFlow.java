/*
 * Flow that can merge a new coroutine context, buffer capacity and overflow policy into itself
 * through fuse. DefaultImpls supplies the default-argument form of that call.
 */
package dalvelin;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.flow.Flow;

public interface FusibleFlow<T> extends Flow<T> {
    Flow<T> fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);

    final class DefaultImpls {
        // Fills in the arguments of fuse whose bits are set in the mask.
        public static Flow fuse$default(FusibleFlow fusibleFlow, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, int mask, Object handler) {
            // A non-null handler marks a super call with defaults, which this path rejects.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Bit 1 uses EmptyCoroutineContext for the context, bit 2 uses -3 for the capacity,
            // and bit 4 uses SUSPEND for the overflow policy. For example, mask 6 keeps the
            // caller's context and uses -3 and SUSPEND.
            return fusibleFlow.fuse((mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 2) != 0 ? -3 : capacity, (mask & 4) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow);
        }
    }
}
