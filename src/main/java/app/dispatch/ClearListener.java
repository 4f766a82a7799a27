package app.dispatch;

public interface ClearListener {
    void onClear();
}
