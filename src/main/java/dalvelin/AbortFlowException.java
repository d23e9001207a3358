/*
 * Cancellation exception that records the flow collector which aborted a flow.
 */
package dalvelin;

import kotlinx.coroutines.flow.FlowCollector;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
   public final transient FlowCollector<?> collector;

   public AbortFlowException(FlowCollector<?> collector) {
      super("Flow was aborted, no more elements needed");
      this.collector = collector;
   }

   /**
    * Skips stack capture: it sets an empty trace and returns the same instance, so throwing it as
    * a control signal stays cheap.
    */
   @Override
   public Throwable fillInStackTrace() {
      this.setStackTrace(new StackTraceElement[0]);
      return this;
   }
}
