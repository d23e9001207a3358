/*
 * Abstract test for whether a flow is handled, plus a lookup of that flow's waiting continuations.
 */
package dalvelin;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class FlowNode<F> {

   public abstract boolean accepts(F flow);

   public abstract Continuation<Unit>[] getSubscribers(F flow);
}
