package unnamed;

/**
 * Passes events on to its observer.
 */
public interface Observable<T extends Event> {
    void notifyEvent(T event);
}
