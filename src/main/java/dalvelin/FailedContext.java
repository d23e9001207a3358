/*
 * Coroutine context that pairs a Throwable, exposed through the public cause field, with another
 * context that does the real lookups. Code that holds a FailedContext can read why something
 * failed and still use it as an ordinary context.
 */
package dalvelin;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Carries a failure cause and hands every context operation to the wrapped context.
 */
public final class FailedContext implements CoroutineContext {
   private final CoroutineContext context;


   public FailedContext(Throwable cause, CoroutineContext context) {
      this.cause = cause;
      this.context = context;
   }

   public final Throwable cause;

   @Override
   public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
      return this.context.get(key);
   }

   @Override
   public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
      return this.context.fold(initial, operation);
   }

   /**
    * plus and minusKey return whatever the wrapped context returns, so the result does not carry
    * this object's cause.
    */
   @Override
   public CoroutineContext plus(CoroutineContext other) {
      return this.context.plus(other);
   }

   @Override
   public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
      return this.context.minusKey(key);
   }
}
