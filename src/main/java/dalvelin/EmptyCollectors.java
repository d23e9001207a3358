/*
 * Shared zero-length continuation array, so empty subscriber results need no new allocation.
 */
package dalvelin;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class EmptyCollectors {
   public static final Continuation<Unit>[] EMPTY_COLLECTORS = new Continuation[0];
}
