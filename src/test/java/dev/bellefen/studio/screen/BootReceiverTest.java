/*
 * Checks how the boot receiver registered in the manifest reacts to startup broadcasts. boot()
 * saves a link, sends the broadcast, drains the main looper and returns the next started activity,
 * while overlays() counts the views held by the window manager. Without overlay permission, the
 * screen activity must start at once as a new task. With the permission, an overlay view is added,
 * the start comes about half a second later, and the overlay is removed after a further delay.
 * Null, actionless or unrelated intents, and missing or non-board links, must start nothing.
 */
package dev.bellefen.studio.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The boot broadcast, delivered through the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * commit() makes the link readable before delivery. Idling runs whatever the receiver posted. A
   * null saved value removes the key, as SharedPreferences.Editor.putString documents.
   */
  private Intent boot(String action, String saved) {
    app.getSharedPreferences("screen", 0).edit().putString("link", saved).commit();
    app.sendBroadcast(new Intent(action));
    shadowOf(Looper.getMainLooper()).idle();
    // This is null when nothing was started.
    return shadowOf(app).getNextStartedActivity();
  }

  private int overlays() {
    // Shadow.extract returns Robolectric's shadow of the window manager, whose added views can be
    // counted.
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
    return windows.getViews().size();
  }

  @Test public void withoutTheOverlayPermissionTheScreenStartsAtOnce() {
    Intent started = boot(Intent.ACTION_BOOT_COMPLETED, ScreenTest.BOARD);
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertEquals(0, overlays());
  }

  @Test public void withTheOverlayPermissionTheScreenStartsBehindAOnePixelOverlay() {
    ShadowSettings.setCanDrawOverlays(true);
    assertNull(boot("com.htc.intent.action.QUICKBOOT_POWERON", ScreenTest.BOARD));
    assertEquals(1, overlays());
    // Robolectric's clock moves a few ms while a broadcast is delivered, hence the slack.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // Counted from delivery: nothing has started at 300 ms, the screen has started by 500 ms, the
    // overlay is still present at 1800 ms and it is gone by 2100 ms.
    assertNull(shadowOf(app).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    assertEquals(1, overlays());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(0, overlays());
  }

  @Test public void otherBroadcastsAndAMissingOrInvalidLinkStartNothing() {
    // Null and actionless intents must be handled without a throw, even with no link saved.
    new BootReceiver().onReceive(app, null);
    new BootReceiver().onReceive(app, new Intent());
    app.getSharedPreferences("screen", 0).edit().putString("link", ScreenTest.BOARD).commit();
    // A saved board link with a non-boot action still starts nothing.
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
    assertNull(shadowOf(app).getNextStartedActivity());
    // This is the other quick-boot action, with the link key removed.
    assertNull(boot("android.intent.action.QUICKBOOT_POWERON", null));
    // The link is https, but its path is not under /palmtop/, so it is not a board link.
    assertNull(boot(Intent.ACTION_BOOT_COMPLETED, "https://vendor.example/elsewhere/"));
  }
}
