package unnamed;

/**
 * An Observable with one observer, given at construction.
 */
public class SimpleObservable implements Observable<Event> {
    private final Observer observer;

    public SimpleObservable(Observer observer) {
        this.observer = observer;
    }

    @Override
    public void notifyEvent(Event event) {
        observer.onEvent(event);
    }
}
