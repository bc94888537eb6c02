/*
 * Drives MainActivity under Robolectric the way Android and a WebView would. start() optionally
 * saves a link and launches through the package's launcher intent in non-touch mode. The helpers
 * reach into the root layout, whose first three children are the WebView, the snapshot image and
 * the note, to feed WebViewClient callbacks, key presses and menu picks. Timers advance only
 * through idle(). After each test the default time zone is restored, because at() replaces it.
 */
package dev.bellefen.studio.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSettings;

/** The screen's jobs, driven as Android and a WebView would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  /**
   * The board link shared with the other tests; it passes Links.isBoardLink.
   */
  static final String BOARD = "https://vendor.example/palmtop/boards/studio-a";

  /**
   * Captured when the test instance is built, so restoreZone can put back whatever at() replaced.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private ActivityController<MainActivity> controller;
  private MainActivity screen;

  @After public void restoreZone() { TimeZone.setDefault(zone); }

  /**
   * A null saved value leaves preferences untouched. Each call replaces controller and screen, so
   * tests that start twice destroy the previous controller first.
   */
  private MainActivity start(String saved) {
    if (saved != null) {
      RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
          .putString(MainActivity.KEY_LINK, saved).commit();
    }
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("dev.bellefen.studio.screen");
    ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a TV remote, no touch
    // setup() takes the activity through create, start and resume and makes its window visible.
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    return screen = controller.get();
  }

  private ViewGroup root() {
    // The content view's single child holds the WebView, snapshot and note at indices 0 to 2. A
    // fullscreen custom view is appended after them.
    return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
  }
  private WebView web() { return (WebView) root().getChildAt(0); }
  private ImageView snap() { return (ImageView) root().getChildAt(1); }
  private TextView note() { return (TextView) root().getChildAt(2); }
  private String loaded() { return shadowOf(web()).getLastLoadedUrl(); }
  private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
  private File snapshot() { return new File(screen.getFilesDir(), MainActivity.SNAP); }

  private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /**
   * Package-visible for reuse. Only the URL and the main-frame flag vary: every request is a GET
   * with no headers and no redirect.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Reports a host-lookup failure for BOARD. mainFrame decides whether the page itself failed or
   * only a subresource did.
   */
  private void fail(boolean mainFrame) {
    client().onReceivedError(web(), request(BOARD, mainFrame), new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "offline"; }
    });
  }

  /**
   * A main-frame HTTP error with the given status for BOARD.
   */
  private void http(int code) {
    client().onReceivedHttpError(web(), request(BOARD, true),
        new WebResourceResponse("text/html", "utf-8", code, "status", null, null));
  }

  /**
   * Reports the current address as finished, as a successful load would.
   */
  private void finished() { client().onPageFinished(web(), loaded()); }

  /** Clears the WebView's last address, so that the next load of the board shows. */
  private void forget() { web().loadUrl("about:blank"); }

  /**
   * Returns the key-up result, the dispatch whose result the tests check.
   */
  private boolean press(int key) {
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    return screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
  }

  /**
   * Clicks the menu item whose text matches textId and runs the posted work. Returns the newest
   * dialog, which is the follow-up dialog if the item opened one.
   */
  private AlertDialog menuItem(int textId) {
    press(KeyEvent.KEYCODE_MENU);
    ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    CharSequence[] items = menu.getItems();
    for (int i = 0; i < items.length; i++) {
      if (items[i].toString().equals(screen.getString(textId))) menu.clickOnItem(i);
    }
    idle(0);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private void saveSnapshot() throws Exception {
    // Writes a small JPEG where the activity keeps its snapshot, so tests can see it shown or
    // deleted.
    try (FileOutputStream out = new FileOutputStream(snapshot())) {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
    }
  }

  private void pair() {
    // A main-frame navigation to the pairing page must be taken over by the app, not left to the
    // WebView.
    assertTrue(client().shouldOverrideUrlLoading(web(), request(Links.PAIR_PAGE, true)));
  }

  @Test public void launchLoadsTheShellWithTheSavedLinkAndASecondLaunchKeepsThePage() throws Exception {
    start(null);
    // With no saved link, the bare shell loads.
    assertEquals(Links.SHELL, loaded());
    assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    Set<String> texts = new HashSet<>();
    // Every string resource must have distinct text; any duplicate would make the set smaller than
    // the field count.
    for (Field f : R.string.class.getFields()) texts.add(screen.getString(f.getInt(null)));
    assertEquals(R.string.class.getFields().length, texts.size());
    controller.destroy();

    // An http link is not a board link, so it is ignored.
    start("http://vendor.example/palmtop/boards/studio-a");
    assertEquals(Links.SHELL, loaded());
    controller.destroy();

    start(BOARD);
    assertEquals(Links.shellWith(BOARD), loaded());
    forget();
    // A second launch intent must not reload, so the blanked address stays.
    controller.newIntent(new Intent(Intent.ACTION_MAIN));
    assertEquals("about:blank", loaded());
  }

  @Test public void aBoardPageOpensPairingAndTheBridgeSavesOnlyABoardLink() throws Exception {
    start(null);
    // The snapshot is saved here so the test can check that pairing deletes it.
    saveSnapshot();
    pair();
    assertEquals(Links.PAIR_PAGE, loaded());
    // The app serves the pairing page itself from shouldInterceptRequest, as HTML that calls
    // TV.paired(.
    WebResourceResponse page = client().shouldInterceptRequest(web(), request(Links.PAIR_PAGE, true));
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("TV.paired("));
    // While pairing, the menu key must not open a menu dialog.
    assertFalse(press(KeyEvent.KEYCODE_MENU) && ShadowAlertDialog.getLatestAlertDialog() != null);

    // The JavaScript interface named TV is the Bridge; paired() returns whether it accepted the
    // link.
    MainActivity.Bridge tv = (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("TV");
    assertFalse(tv.paired("https://elsewhere.example/palmtop/x"));
    assertFalse(tv.paired(""));
    // Runs the work the bridge posted. A refused link, foreign or empty, saves nothing and leaves
    // the pairing page up.
    idle(0);
    assertNull(screen.prefs().getString(MainActivity.KEY_LINK, null));
    assertEquals(Links.PAIR_PAGE, loaded());

    // An accepted link is saved and the old snapshot deleted. The board then loads directly, not
    // through the shell, and the bridge is removed.
    assertTrue(tv.paired(BOARD));
    idle(0);
    assertEquals(BOARD, screen.prefs().getString(MainActivity.KEY_LINK, null));
    assertFalse(snapshot().exists());
    assertEquals(BOARD, loaded());
    assertNull(shadowOf(web()).getJavascriptInterface("TV"));
  }

  @Test public void aFailedLoadShowsTheSnapshotOrTheNoteAndRetriesUntilTheBoardLoads() throws Exception {
    start(BOARD);
    // A subresource error leaves the screen as it is.
    fail(false);
    assertEquals(View.GONE, snap().getVisibility());
    // A main-frame error shows the snapshot view and the waiting-for-network note.
    fail(true);
    assertEquals(View.VISIBLE, snap().getVisibility());
    assertEquals(View.VISIBLE, note().getVisibility());
    assertEquals(screen.getString(R.string.waiting_net), note().getText().toString());
    forget();
    // The first retry fires at exactly 15000 ms: 14999 ms is not enough.
    idle(14999);
    assertEquals("about:blank", loaded());
    idle(1);
    assertEquals(Links.shellWith(BOARD), loaded());

    saveSnapshot();
    // With a snapshot on disk, an HTTP 503 shows it and hides the note.
    http(503);
    assertNotNull(snap().getDrawable());
    assertEquals(View.GONE, note().getVisibility());
    // The second failure's retry comes after 30 s. Reporting that reload as finished counts as the
    // board loading.
    idle(30000);
    finished();
    // The snapshot stays up for 2500 ms after the page finishes, then hides.
    idle(2499);
    assertEquals(View.VISIBLE, snap().getVisibility());
    idle(1);
    assertEquals(View.GONE, snap().getVisibility());
    // The loaded board reset the delay to 15 s.
    http(500);
    forget();
    // One retry after 15 s, not the 60 s a third doubling would give.
    idle(15000);
    assertEquals(Links.shellWith(BOARD), loaded());
  }

  @Test public void retriesWaitLongerEachTimeUpTo120Seconds() {
    start(BOARD);
    // Each failed load doubles the delay from 15 s, capped at 120 s.
    for (int seconds : new int[] {15, 30, 60, 120, 120}) {
      fail(true);
      fail(true); // a second error of the same load does not double the delay again
      forget();
      // Idling 1 ms short shows the retry does not fire early.
      idle(seconds * 1000L - 1);
      assertEquals("about:blank", loaded());
      idle(1);
      assertEquals(Links.shellWith(BOARD), loaded());
    }
  }

  @Test public void theNetworkComingBackReloadsAFailingBoardWithTheDelayReset() {
    start(BOARD);
    ConnectivityManager cm = screen.getSystemService(ConnectivityManager.class);
    // The activity registers a network callback when it starts; the test takes the first one.
    ConnectivityManager.NetworkCallback callback =
        shadowOf(cm).getNetworkCallbacks().iterator().next();
    forget();
    // The network returning while the board works triggers no reload.
    callback.onAvailable(ShadowNetwork.newInstance(1));
    idle(3000);
    assertEquals("about:blank", loaded()); // the board was not failing

    fail(true);
    // The first retry reloads at 15 s. Failing again sets the next wait to 30 s.
    idle(15000);
    fail(true); // the next retry would wait 30 s
    forget();
    callback.onAvailable(ShadowNetwork.newInstance(1));
    // A network return reloads after 3000 ms, well before the 30 s retry.
    idle(2999);
    assertEquals("about:blank", loaded());
    idle(1);
    assertEquals(Links.shellWith(BOARD), loaded());
    // That reload also reset the delay, so the next failure retries after 15 s.
    fail(true);
    forget();
    idle(15000);
    assertEquals(Links.shellWith(BOARD), loaded());
  }

  @Test public void aGoneLinkDropsTheSnapshotAndShowsTheGonePage() throws Exception {
    start(BOARD);
    saveSnapshot();
    // HTTP 404 means the link is gone: the snapshot is deleted and a local page is loaded with
    // loadDataWithBaseURL.
    http(404);
    assertFalse(snapshot().exists());
    String page = shadowOf(web()).getLastLoadDataWithBaseURL().data;
    // The gone page's texts appear passed through esc.
    assertTrue(page.contains("<h1>" + MainActivity.esc(screen.getString(R.string.gone)) + "</h1>"));
    assertTrue(page.contains(MainActivity.esc(screen.getString(R.string.gone_p))));
    // Undoing &lt;, &gt; and &amp; must give back the input.
    assertEquals("a & <b>", MainActivity.esc("a & <b>").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
    // No double quote or angle bracket may survive escaping.
    assertFalse(MainActivity.esc("\"<&>").matches(".*[\"<>].*"));
  }

  // Robolectric's WebView is never laid out, so a fullscreen view is what gets captured.
  @Test public void theScreenIsSavedAfter20SecondsThenEvery10MinutesButNotBehindADialogOrAFailure() {
    start(BOARD);
    // The callback passed in does nothing; the view only needs to be on screen.
    shadowOf(web()).getWebChromeClient().onShowCustomView(new View(screen), () -> { });
    finished();
    // The first save comes 20000 ms after the page finishes, and no SNAP.tmp file is left behind.
    idle(19999);
    assertFalse(snapshot().exists());
    idle(1);
    assertTrue(snapshot().exists());
    assertFalse(new File(screen.getFilesDir(), MainActivity.SNAP + ".tmp").exists());

    snapshot().delete();
    // With the menu open, the save due 10 minutes later is skipped. The next one still comes 10
    // minutes after that.
    press(KeyEvent.KEYCODE_MENU);
    idle(600000);
    assertFalse(snapshot().exists());
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    idle(600000);
    assertTrue(snapshot().exists());

    snapshot().delete();
    // A failure 1 s before the next save cancels it. The retry reloads without finished(), so the
    // cycle stays stopped.
    idle(599000);
    fail(true);
    idle(1000);
    assertFalse(snapshot().exists());
    idle(600000); // the retry loaded the board again, but only a loaded board restarts the cycle
    assertFalse(snapshot().exists());
  }

  @Test public void aWorkingBoardOpenOver20HoursReloadsInThe4OClockHour() throws Exception {
    // Each case gives the local hour, the hours the board has been open, and whether a reload is
    // expected. 19 hours is too short, and 5 o'clock is the wrong hour.
    for (int[] c : new int[][] {{4, 19, 0}, {5, 21, 0}, {4, 21, 1}}) {
      at(c[0]);
      start(BOARD);
      // The app measures how long the board is open by the wall clock, which a test cannot move.
      Field started = MainActivity.class.getDeclaredField("boardStarted");
      started.setAccessible(true);
      // Backdates the private start field by c[1] hours through reflection, so a rename of that
      // field breaks this test.
      started.setLong(screen, System.currentTimeMillis() - c[1] * 3600000L);
      forget();
      idle(30 * 60000L);
      // After 30 minutes, only the qualifying case has reloaded the board through the shell.
      assertEquals(c[2] == 1 ? Links.shellWith(BOARD) : "about:blank", loaded());
      controller.destroy();
    }
  }

  /** Moves the default time zone so that the wall clock reads half past the given hour. */
  private static void at(int hour) {
    // Milliseconds since midnight UTC.
    long now = System.currentTimeMillis() % 86400000L;
    // The offset that puts local time at hour:30; it may be negative. Example: at 01:00 UTC and
    // hour 4, (270 - 60) minutes gives +3.5 h.
    int offset = (int) (((hour * 60 + 30) * 60000L - now) % 86400000L);
    // A SimpleTimeZone built this way has no daylight saving, so the offset holds all day.
    TimeZone.setDefault(new SimpleTimeZone(offset, "test"));
  }

  @Test public void aRendererCrashBuildsANewWebViewAndLoadsTheBoardOrThePairingPageAgain() {
    start(BOARD);
    RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    };
    WebView old = web();
    // Returning true reports the crash as handled. The new WebView takes the old one's place, so
    // the root still has three children.
    assertTrue(client().onRenderProcessGone(old, crash));
    assertNotSame(old, web());
    assertEquals(3, root().getChildCount());
    assertEquals(Links.shellWith(BOARD), loaded());

    pair();
    // A crash during pairing brings back the pairing page and its TV bridge.
    assertTrue(client().onRenderProcessGone(web(), crash));
    assertEquals(Links.PAIR_PAGE, loaded());
    assertNotNull(shadowOf(web()).getJavascriptInterface("TV"));
  }

  @Test public void theRequestFilterLetsThroughOnlyTheBoardItsAssetsAndHomeVideo() {
    start(BOARD);
    WebViewClient c = client();
    // A main-frame navigation away from the board is taken over. The board itself and subframe
    // navigations are left to the WebView.
    assertTrue(c.shouldOverrideUrlLoading(web(), request("https://elsewhere.example/", true)));
    assertFalse(c.shouldOverrideUrlLoading(web(), request(BOARD, true)));
    assertFalse(c.shouldOverrideUrlLoading(web(), request("https://elsewhere.example/", false)));
    // null lets the WebView fetch normally. That covers the board, https subresources from any
    // host, and home video.
    assertNull(c.shouldInterceptRequest(web(), request(BOARD, true)));
    assertNull(c.shouldInterceptRequest(web(), request("https://cdn.example/a.js", false)));
    assertNull(c.shouldInterceptRequest(web(), request("http://192.168.1.20/tv/clip.mp4", false)));
    for (String refused : new String[] {"https://elsewhere.example/", "http://vendor.example/palmtop/x"}) {
      // Refused requests get a synthetic 403: foreign or http main frames, and http subresources.
      assertEquals(403, c.shouldInterceptRequest(web(), request(refused, true)).getStatusCode());
    }
    assertEquals(403, c.shouldInterceptRequest(web(), request("http://cdn.example/a.js", false)).getStatusCode());
    String assets = "https://" + Links.ASSETS_HOST;
    // On the assets host, each of these gets 403: a path outside /pair/, dot segments, an odd or
    // missing extension, and a missing file.
    for (String path : new String[] {"/tv.html", "/pair/../pair/tv.html", "/pair/tv.exe", "/pair/tv",
        "/pair/missing.css"}) {
      assertEquals(path, 403, c.shouldInterceptRequest(web(), request(assets + path, false)).getStatusCode());
    }
    // Once pairing, third-party subresources are refused, and even navigation to the board is
    // taken over.
    pair();
    assertEquals(403, c.shouldInterceptRequest(web(), request("https://cdn.example/a.js", false)).getStatusCode());
    assertTrue(c.shouldOverrideUrlLoading(web(), request(BOARD, true)));
  }

  @Test public void thePagesFullscreenViewCoversTheScreenAndOnlyOneIsTaken() {
    start(BOARD);
    WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
    View video = new View(screen);
    video.setFocusable(true);
    boolean[] refused = new boolean[1];
    chrome.onShowCustomView(video, () -> { });
    // The first custom view is added on top and takes focus.
    assertTrue(video.isFocused());
    // A second view is refused at once through its callback, and the first stays the last child.
    chrome.onShowCustomView(new View(screen), () -> refused[0] = true);
    assertTrue(refused[0]);
    assertSame(video, root().getChildAt(root().getChildCount() - 1));
    // Hiding removes the view, which also loses focus.
    chrome.onHideCustomView();
    assertEquals(-1, root().indexOfChild(video));
    assertFalse(video.isFocused());
  }

  @Test public void remoteKeysOpenTheMenuAndExitCloses() {
    start(BOARD);
    // Escape is consumed but opens nothing.
    assertTrue(press(KeyEvent.KEYCODE_ESCAPE));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    press(KeyEvent.KEYCODE_BACK);
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(menu.isShowing());
    // The menu has five items without overlay permission and one fewer with it.
    assertEquals(5, shadowOf(menu).getItems().length);
    press(KeyEvent.KEYCODE_MENU);
    // The menu key while the menu shows keeps the same dialog.
    assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
    menu.dismiss();

    ShadowSettings.setCanDrawOverlays(true);
    press(KeyEvent.KEYCODE_MENU);
    assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    menuItem(R.string.exit);
    assertTrue(screen.isFinishing());
    controller.destroy();

    start(BOARD);
    pair();
    // While pairing, Back finishes the activity instead of opening the menu.
    press(KeyEvent.KEYCODE_BACK);
    assertTrue(screen.isFinishing());
  }

  @Test public void changingTheBoardForgetsItAndLoadsTheShellsResetPage() throws Exception {
    start(BOARD);
    saveSnapshot();
    AlertDialog confirm = menuItem(R.string.change);
    assertEquals(screen.getString(R.string.change_p), shadowOf(confirm).getMessage().toString());
    // The confirmation starts with the negative button focused, so a plain OK press on the remote
    // keeps the board.
    assertTrue(confirm.getButton(AlertDialog.BUTTON_NEGATIVE).isFocused());
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    assertNull(screen.prefs().getString(MainActivity.KEY_LINK, null));
    assertFalse(snapshot().exists());
    // The shell loads with ?reset=1, and the request filter passes that address.
    assertEquals(Links.SHELL + "?reset=1", loaded());
    assertNull(client().shouldInterceptRequest(web(), request(loaded(), true)));
  }

  @Test public void startAtBootOpensTheOverlaySettingsOrSaysThereAreNone() {
    start(BOARD);
    menuItem(R.string.boot);
    Intent opened = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
    // The overlay permission screen is opened for this package.
    assertEquals("package:dev.bellefen.studio.screen", opened.getDataString());

    // With checkActivities(true), Robolectric makes startActivity throw for intents that resolve
    // to nothing.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ResolveInfo general = new ResolveInfo();
    general.activityInfo = new ActivityInfo();
    general.activityInfo.packageName = "com.android.settings";
    general.activityInfo.name = "Overlays";
    shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), general);
    menuItem(R.string.boot);
    opened = shadowOf(screen).getNextStartedActivity();
    // When only the general overlay settings intent resolves, that intent is opened, without
    // package data.
    assertNull(opened.getData());

    shadowOf(screen.getPackageManager()).removeResolveInfosForIntent(
        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), "com.android.settings");
    AlertDialog none = menuItem(R.string.boot);
    // With nothing resolving, a dialog says there is no such screen.
    assertEquals(screen.getString(R.string.boot_none), shadowOf(none).getMessage().toString());
  }

  @Test public void privacyShowsTheTextAndTheAppsPrivacyAddress() {
    start(BOARD);
    AlertDialog privacy = menuItem(R.string.privacy);
    // The message is the privacy text, a blank line, then Links.PRIVACY.
    assertEquals(screen.getString(R.string.privacy_p) + "\n\n" + Links.PRIVACY,
        shadowOf(privacy).getMessage().toString());
  }
}
