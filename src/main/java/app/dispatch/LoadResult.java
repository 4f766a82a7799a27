package app.dispatch;

/**
 * The outcome of a load: an error, which may still be wrapped, or a cleared result.
 */
public final class LoadResult {
    private final Object error;
    private final boolean cleared;

    public LoadResult(Object error, boolean cleared) {
        this.error = error;
        this.cleared = cleared;
    }

    public boolean isCleared() {
        return cleared;
    }

    public Object getError() {
        return error;
    }
}
