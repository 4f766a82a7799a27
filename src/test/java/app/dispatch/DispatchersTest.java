/*
 * Tests three dispatchers of LoadResult with an executor that only queues tasks, so the test runs
 * them itself and can check that nothing was queued. Each listener records whether it runs while
 * holding its dispatcher's lock, and a dispatcher built with a null listener queues nothing.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.junit.Test;

public class DispatchersTest {
    private final List<Runnable> queued = new ArrayList<Runnable>();
    /**
     * Collects tasks instead of running them; runQueued then runs them on the test thread, in
     * order.
     */
    private final Executor executor = queued::add;
    private final List<String> heard = new ArrayList<String>();

    private void runQueued() {
        for (Runnable task : queued) {
            task.run();
        }
        queued.clear();
    }

    @Test
    public void resultDispatcherDeliversEveryResultOnItsExecutorUnderItsLock() {
        final LoadResult result = new LoadResult(null, false);
        // A one-element array lets the lambda reach the dispatcher, which is not yet assigned when
        // the lambda is created.
        final ResultDispatcher[] dispatcher = new ResultDispatcher[1];
        dispatcher[0] = new ResultDispatcher(executor, loaded -> heard.add(
                (loaded == result) + " " + Thread.holdsLock(ResultDispatcher.getLock(dispatcher[0]))));
        dispatcher[0].dispatch(result);
        // Nothing is delivered until the queued task runs.
        assertTrue(heard.isEmpty());
        runQueued();
        assertEquals("[true true]", heard.toString());

        new ResultDispatcher(executor, null).dispatch(result);
        assertTrue(queued.isEmpty());
    }

    @Test
    public void clearingDispatcherForwardsOnlyClearedResults() {
        final ClearingDispatcher[] dispatcher = new ClearingDispatcher[1];
        dispatcher[0] = new ClearingDispatcher(executor, () -> heard.add("cleared " + Thread.holdsLock(ClearingDispatcher.getLock(dispatcher[0]))));
        // A result built with false as its second argument queues nothing; only the one with true
        // reaches the listener.
        dispatcher[0].dispatch(new LoadResult(null, false));
        assertTrue(queued.isEmpty());
        dispatcher[0].dispatch(new LoadResult(null, true));
        runQueued();
        assertEquals("[cleared true]", heard.toString());

        new ClearingDispatcher(executor, null).dispatch(new LoadResult(null, true));
        assertTrue(queued.isEmpty());
    }

    @Test
    public void errorDispatcherForwardsOnlyFailuresUnwrapped() {
        final ErrorListener[] dispatcher = new ErrorListener[1];
        dispatcher[0] = new ErrorListener(executor, error -> heard.add(error.getMessage() + " " + Thread.holdsLock(ErrorListener.getLock(dispatcher[0]))));
        dispatcher[0].dispatch(new LoadResult(null, false));
        assertTrue(queued.isEmpty());
        // The ExecutionException wrapper is removed: the listener sees the inner exception's
        // message.
        dispatcher[0].dispatch(new LoadResult(new ExecutionException(new IllegalStateException("broken")), false));
        runQueued();
        assertEquals("[broken true]", heard.toString());

        new ErrorListener(executor, null).dispatch(new LoadResult(new IllegalStateException(), false));
        assertTrue(queued.isEmpty());
    }
}
