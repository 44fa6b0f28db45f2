package unnamed;

/**
 * An event passed to an Observer: what happened, and its data.
 */
public class Event {
    public final int what;
    public final Object data;

    public Event(int what, Object data) {
        this.what = what;
        this.data = data;
    }
}
