package unnamed;

/**
 * Told of each event an Observable passes on.
 */
public interface Observer {
    void onEvent(Event event);
}
