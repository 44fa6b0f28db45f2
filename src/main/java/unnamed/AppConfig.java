/*
 * init() sets a private static flag recording that it has been called.
 */
package unnamed;

public class AppConfig {

    private static boolean initialized = false;

    public static void init() {
        initialized = true;
    }
}
