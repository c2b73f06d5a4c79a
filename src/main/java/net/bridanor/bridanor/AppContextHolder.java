/*
 * Keeps one process-wide holder of the application Context, created lazily on the first
 * getInstance call under double-checked locking.
 */
package net.bridanor.bridanor;

import android.content.Context;

public class AppContextHolder {
    private static AppContextHolder instance = null;
    private final Context appContext;
    private AppContextHolder(Context context) {
        if (context != null) {
            // Dont store the Activity/Service context. Always
            // store the application context.
            appContext = context.getApplicationContext();
        } else {
            appContext = null;

        }
    }

    /**
     * Only the first call's context is used and later arguments are ignored, so a null on the
     * first call leaves getContext returning null for the life of the process.
     */
    public static AppContextHolder getInstance(Context context)  {
        if(instance == null)  {
            synchronized (AppContextHolder.class) {
                if (instance == null) {
                    instance = new AppContextHolder(context);
                }
                return instance;
            }
        }
        return instance;
    }

    public Context getContext()  {
        return appContext;
    }
}
