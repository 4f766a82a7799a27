package app.dispatch;

/**
 * Receives load results; each dispatcher decides which results it forwards to its listener.
 */
interface ResultSink {
    void dispatch(LoadResult loadResult);
}
