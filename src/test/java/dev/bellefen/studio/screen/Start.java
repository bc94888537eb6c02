/*
 * The README's start command: Robolectric stands in for the Android TV. It saves the board link
 * given as -Dboard (if any) the way pairing does, starts the activity that the manifest's launcher
 * intent names, and prints the address the screen's WebView loaded. The board site is not reached:
 * Robolectric's WebView loads nothing.
 */
package dev.bellefen.studio.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String board = System.getProperty("board", "");
    if (!board.isEmpty()) {
      app.getSharedPreferences(MainActivity.PREFS, 0).edit().putString(MainActivity.KEY_LINK, board).commit();
      System.out.println("saved board link: " + board);
    }
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> main =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity screen = Robolectric.buildActivity(main, launch).setup().get();
    ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("started: " + launch.getComponent().getClassName());
    System.out.println("loaded: " + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
  }
}
