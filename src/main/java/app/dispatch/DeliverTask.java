/*
 * Executor-run task that delivers one LoadResult to a ResultDispatcher's LoadListener. It calls
 * onLoad while holding that dispatcher's lock, so deliveries to one dispatcher's listener run one
 * at a time.
 */
package app.dispatch;

final class DeliverTask implements Runnable {
    final ResultDispatcher dispatcher;
    final LoadResult result;

    DeliverTask(ResultDispatcher resultDispatcher, LoadResult loadResult) {
        super();
        dispatcher = resultDispatcher;
        result = loadResult;
    }

    @Override
    public final void run() {
        synchronized (ResultDispatcher.getLock(dispatcher)) {
            if (ResultDispatcher.getListener(dispatcher) != null) {
                ResultDispatcher.getListener(dispatcher).onLoad(result);
            }
        }
    }
}
