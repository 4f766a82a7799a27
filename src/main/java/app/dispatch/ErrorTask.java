/*
 * Executor-run task that reports one LoadResult's error to the listener held by an ErrorListener,
 * under that ErrorListener's lock. The error from getError() goes through util.Codec.unwrap and is
 * cast to Exception before onError is called.
 */
package app.dispatch;

final class ErrorTask implements Runnable {
    final ErrorListener dispatcher;
    final LoadResult result;

    ErrorTask(ErrorListener errorListener, LoadResult loadResult) {
        super();
        dispatcher = errorListener;
        result = loadResult;
    }

    @Override
    public final void run() {
        synchronized (ErrorListener.getLock(dispatcher)) {
            if (ErrorListener.getListener(dispatcher) != null) {
                ErrorListener.getListener(dispatcher).onError((Exception) util.Codec.unwrap(result.getError()));
            }
        }
    }
}
