package com.happy.vision.tools;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app under Robolectric, its host (AppRun), with the activity and steps given as
 * arguments. Not a test. Usage: ./run [Activity] [key=value extras...] [steps...] (see AppRun).
 */
public class RunApp {
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // AppRun runs in Robolectric's sandbox class loader: hand the arguments over as a property
        System.setProperty("app.run.args", String.join("\n", args));
        Result r = new JUnitCore().run(AppRun.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.flush();
        // Robolectric's main thread and umeng's threads are not daemons: without exit the JVM never ends.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
