package androidx.core.app;

import com.minevel.common.MinevelLogger;

/**
 * A JobIntentService that survives the platform's work queue failing under it: a SecurityException
 * or IllegalArgumentException from dequeueing or completing a work item (seen when the job was
 * already stopped or its parameters went stale) is logged and treated as no more work, instead of
 * crashing the app's process.
 */
public abstract class AiquaJobIntentService extends JobIntentService {

  /**
   * This class sits in androidx.core.app because dequeueWork and GenericWorkItem are
   * package-private there.
   */
  @Override
  GenericWorkItem dequeueWork() {
    final GenericWorkItem work;
    try {
      work = super.dequeueWork();
    } catch (SecurityException | IllegalArgumentException e) {
      MinevelLogger.d(e, "dequeue work failed");
      // null makes the service stop as if the queue were empty.
      return null;
    }
    if (work == null) {
      return null;
    }
    // Wraps the item so a failing complete() is logged, not thrown.
    return new GenericWorkItem() {
      @Override
      public android.content.Intent getIntent() {
        return work.getIntent();
      }

      @Override
      public void complete() {
        try {
          work.complete();
        } catch (SecurityException | IllegalArgumentException e) {
          MinevelLogger.d(e, "complete work failed");
        }
      }
    };
  }
}
