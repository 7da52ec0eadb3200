// Stand-in for the Raygun crash-reporting client (not served here; it reports to Raygun's service): keeps the
// context, and logs an uncaught exception before passing it on to the handler that was there before.
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.util.Log;

public final class RaygunClient {
    private static Context context;

    private RaygunClient() {
    }

    public static void Init(Context appContext) {
        context = appContext;
    }

    public static void AttachExceptionHandler() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof Reporter) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Reporter() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e("Raygun", "Crash in " + (context == null ? "?" : context.getPackageName()), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    private abstract static class Reporter implements Thread.UncaughtExceptionHandler {
    }
}
