package app.dispatch;

import java.util.concurrent.Executor;

/**
 * Forwards only failed results, as an onError call run on the executor.
 */
final class ErrorListener implements ResultSink {

    public interface Callback {
        void onError(Exception error);
    }

    private final Object lock = new Object();
    private final Executor executor;
    private Callback listener;

    public ErrorListener(Executor executor, Callback listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static Callback getListener(ErrorListener errorListener) {
        return errorListener.listener;
    }

    static Object getLock(ErrorListener errorListener) {
        return errorListener.lock;
    }

    @Override
    public final void dispatch(LoadResult loadResult) {
        if (loadResult.getError() == null) {
            return;
        }
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new ErrorTask(this, loadResult));
    }
}
