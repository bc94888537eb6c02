/*
 * On a boot-completed broadcast, either the standard action or one ending in ".QUICKBOOT_POWERON",
 * this receiver relaunches MainActivity, but only if a board link saved in the "screen"
 * preferences passes Links.isBoardLink. Before Android 10, or without the overlay permission, it
 * starts the activity at once. Otherwise it holds the broadcast open with goAsync and adds a 1x1
 * overlay window. It starts the activity 400 ms later on the main looper, then removes the overlay
 * and finishes the pending result 1500 ms after that.
 */
package dev.bellefen.studio.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent or a null action is treated like any unrelated broadcast and ignored.
        String action = intent == null ? null : intent.getAction();
        if (action == null || (!action.equals(Intent.ACTION_BOOT_COMPLETED) && !action.endsWith(".QUICKBOOT_POWERON"))) {
            return;
        }
        // Only relaunch after boot when a valid board link was saved earlier.
        String link = context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
                .getString(MainActivity.KEY_LINK, null);
        if (!Links.isBoardLink(link)) {
            return;
        }
        // The application context and the intent are final because the delayed callbacks below
        // capture them.
        final Context app = context.getApplicationContext();
        // NEW_TASK is required when starting an activity from a non-activity context, and
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking another
        // one.
        final Intent go = new Intent(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // From Android 10 on, with the overlay permission granted, a transparent untouchable
        // 1x1 overlay is shown while the activity is started; otherwise the activity is
        // started directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !Settings.canDrawOverlays(app)) {
            start(app, go);
            return;
        }
        // The broadcast stays pending after onReceive returns, until keep.finish() runs in the
        // second delayed callback. That callback runs whether or not the overlay was added.
        final BroadcastReceiver.PendingResult keep = goAsync();
        final WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        final View probe = new View(app);
        WindowManager.LayoutParams pixel = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        final Handler main = new Handler(Looper.getMainLooper());
        boolean attached = false;
        try {
            windows.addView(probe, pixel);
            attached = true;
        } catch (Exception over) {
            Log.i(MainActivity.TAG, "overlay not shown: " + over);
        }
        // The effectively final copy lets the lambda read whether addView succeeded, so removeView
        // is tried only for an overlay that was actually attached.
        final boolean shown = attached;
        // Timeline: the overlay is added at t=0, the activity is started at about 400 ms, and the
        // overlay is removed and the broadcast finished at about 1900 ms.
        main.postDelayed(() -> {
            start(app, go);
            // The overlay stays for a while after the launch before it is removed.
            main.postDelayed(() -> {
                if (shown) {
                    try {
                        windows.removeView(probe);
                    } catch (Exception noop) { }
                }
                keep.finish();
            }, 1500);
        }, 400);
    }

    /**
     * A refused start is logged under "StudioScreen" and swallowed, so the receiver does not
     * throw.
     */
    private static void start(Context app, Intent go) {
        try {
            app.startActivity(go);
        } catch (Exception blocked) {
            Log.i(MainActivity.TAG, "start after boot refused: " + blocked);
        }
    }
}
