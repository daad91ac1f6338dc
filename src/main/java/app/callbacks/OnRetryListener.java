package app.callbacks;

public interface OnRetryListener {
    void onRetry();
}
