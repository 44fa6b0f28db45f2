package unnamed;

/**
 * A presenter that a screen's base class (AbsActivity, AbsPlayVideoListFragment) drives through the
 * screen's life: created with the screen's view, destroyed with it.
 */
public interface Presenter {
    void onCreate();

    void onDestroy();
}
