package unnamed;

/**
 * What the ":permanent" process sets up. No screen, service or download runs there, so it needs only
 * the preference singleton that any process of the app reads.
 */
public class PermanentProcessInit {

    private static PermanentProcessInit instance;

    public static synchronized PermanentProcessInit getInstance() {
        if (instance == null) {
            instance = new PermanentProcessInit();
        }
        return instance;
    }

    public void init() {
        WifiOnlyPreference.getInstance();
    }
}
