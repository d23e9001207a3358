package dalvelin;

import coroutines.Continuation;
import coroutines.CoroutineContext;
import dh.d0_2;

/**
 * Adds nothing to d0_2 except routing Z straight to T.
 */
final class SafeContinuation<T> extends d0_2<T> {
   public SafeContinuation(CoroutineContext context, Continuation<? super T> continuation) {
      super(context, continuation);
   }

   // A failing child cancels this coroutine directly.
   @Override
   public boolean Z(Throwable cause) {
      return T(cause);
   }
}
