/*
 * Application base that, at process start, sets the root path through AndroidPaths and keeps the
 * application Context in a static field for code without an activity, such as registerPush.
 */
package app.android;

import android.app.Application;
import android.content.Context;

public abstract class MainApplication extends Application {

    private static Context appContext;


    public static Context getAppContext() {
        return appContext;
    }


    private void initLibraries() {
        AndroidPaths.setRootPath(getApplicationContext(), getPackageName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initLibraries();
        appContext = getApplicationContext();
    }
}
