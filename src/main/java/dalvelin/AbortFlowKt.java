/*
 * Rethrows an abort exception unless its collector is the given owner, compared by identity.
 */
package dalvelin;

import kotlinx.coroutines.flow.FlowCollector;

public final class AbortFlowKt {
   public static final void checkOwnership(AbortFlowException exception, FlowCollector<?> owner) {
      if(exception.collector != owner) {
         throw exception;
      }
   }
}
