package unnamed;

/**
 * Told the result of SdkInitializer.init on the main thread: 0 initialised, -1 failed.
 */
public interface InitListener {
    void onResult(int code, String message);
}
