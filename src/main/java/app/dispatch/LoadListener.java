package app.dispatch;

public interface LoadListener {
    void onLoad(LoadResult loadResult);
}
