/*
 * Runnable posted by ClearingDispatcher that calls the dispatcher's ClearListener onClear while
 * holding the dispatcher's lock, but only if a listener is set.
 */
package app.dispatch;

final class ClearTask implements Runnable {
    final ClearingDispatcher owner;

    ClearTask(ClearingDispatcher dispatcher) {
        owner = dispatcher;
    }

    @Override
    public final void run() {
        synchronized (ClearingDispatcher.getLock(owner)) {
            if (ClearingDispatcher.getListener(owner) != null) {
                ClearingDispatcher.getListener(owner).onClear();
            }
        }
    }
}
