/*
 * Hands every LoadResult, whatever its state, to a LoadListener on the given executor by wrapping
 * it in a DeliverTask. Unlike ClearingDispatcher, it applies no filter to the results.
 */
package app.dispatch;

import java.util.concurrent.Executor;

final class ResultDispatcher implements ResultSink {

    private final Object lock = new Object();
    private final Executor executor;
    private LoadListener listener;

    public ResultDispatcher(Executor executor, LoadListener loadListener) {
        super();
        this.executor = executor;
        this.listener = loadListener;
    }

    static LoadListener getListener(ResultDispatcher resultDispatcher) {
        return resultDispatcher.listener;
    }

    static Object getLock(ResultDispatcher resultDispatcher) {
        return resultDispatcher.lock;
    }

    @Override
    public final void dispatch(LoadResult loadResult) {
        // Only a missing listener prevents scheduling; DeliverTask checks the listener again under
        // this lock before it calls onLoad.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new DeliverTask(this, loadResult));
    }
}
