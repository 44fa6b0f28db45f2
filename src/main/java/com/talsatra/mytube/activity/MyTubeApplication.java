/*
 * Application object for each process of the app: it exposes itself through a static instance set
 * in the constructor, installs multidex before onCreate, initialises an SDK, then finds its own
 * process by pid in the running-process list and runs that process's initialiser. It also holds a
 * shared UPnP control point and the paid-unlock flag that MainActivity's payment checks set.
 */
package com.talsatra.mytube.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import org.cybergarage.upnp.ControlPoint;

import sdk.init.SdkInitializer;

import unnamed.MainProcessInit;
import unnamed.PermanentProcessInit;
import unnamed.AppInfo;

public class MyTubeApplication extends MultiDexApplication {
    /**
     * Set in the constructor so getInstance works as soon as the system creates the application,
     * before onCreate runs.
     */
    public MyTubeApplication() {
        instance = this;
    }


    private static MyTubeApplication instance = null;
    public static MyTubeApplication getInstance() {
        return instance;
    }

    private boolean isMainProcess = false;
    private boolean isPermanentProcess = false;

    @Override
    public void onCreate() {
        super.onCreate();
        SdkInitializer.getInstance().init(this, "YOUR_APP_ID", null);

        int pid = android.os.Process.myPid();
        String packageName = AppInfo.getPackageName(this);
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The main process is matched by package name and the background one by package name plus
        // ":permanent"; a process with any other name runs neither initialiser.
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (pid == appProcess.pid) {
                if (appProcess.processName.equalsIgnoreCase(packageName)) {
                    isMainProcess = true;
                    break;
                } else if (appProcess.processName.equalsIgnoreCase(packageName + ":permanent")) {
                    isPermanentProcess = true;
                    break;
                }
            }
        }
        if (isMainProcess) {
            MainProcessInit.getInstance().init();
        } else if (isPermanentProcess) {
            PermanentProcessInit.getInstance().init();
        }
    }

    /**
     * Multidex is installed here, before onCreate, so that classes in secondary dex files can
     * load.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public ControlPoint controlPoint;

    public void setControlPoint(ControlPoint point){
        this.controlPoint = point;
    }

    /**
     * Only moves from false to true, through unlockPaid, which MainActivity calls after a
     * confirmed payment.
     */
    private boolean paidUnlocked = false;
    public void unlockPaid() {
        paidUnlocked = true;
    }
}
