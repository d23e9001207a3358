package dalvelin;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ScopeCoroutine;

/**
 * Adds nothing to ScopeCoroutine except routing childCancelled straight to cancelCoroutine.
 */
final class SafeContinuation<T> extends ScopeCoroutine<T> {
   public SafeContinuation(CoroutineContext context, Continuation<? super T> continuation) {
      super(context, continuation);
   }

   // A failing child cancels this coroutine directly.
   @Override
   public boolean childCancelled(Throwable cause) {
      return cancelCoroutine(cause);
   }
}
