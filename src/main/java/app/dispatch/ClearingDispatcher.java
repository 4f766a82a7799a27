/*
 * Forwards a LoadResult only when isCleared() is true, by handing a ClearTask to the executor so
 * that ClearListener.onClear runs on the executor's thread rather than the caller's. The static
 * accessors let ClearTask reach the private lock and listener from within the package.
 */
package app.dispatch;

import java.util.concurrent.Executor;

final class ClearingDispatcher implements ResultSink {

    private final Object lock = new Object();
    private final Executor executor;
    private ClearListener listener;

    public ClearingDispatcher(Executor executor, ClearListener listener) {
        super();
        this.executor = executor;
        this.listener = listener;
    }

    static ClearListener getListener(ClearingDispatcher clearingDispatcher) {
        return clearingDispatcher.listener;
    }

    static Object getLock(ClearingDispatcher clearingDispatcher) {
        return clearingDispatcher.lock;
    }

    @Override
    public final void dispatch(LoadResult loadResult) {
        if (!loadResult.isCleared()) {
            return;
        }
        // A missing listener only stops scheduling; ClearTask checks the listener again under the
        // same lock before it calls onClear.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new ClearTask(this));
    }
}
