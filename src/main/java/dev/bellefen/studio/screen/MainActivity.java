/*
 * Runs a fullscreen WebView that shows a board link and falls back to a saved picture of it when
 * loading fails. onCreate builds the view stack, restores the saved link and calls loadBoard; the
 * Client callbacks then report success, failure or a gone link, which drive boardLoaded,
 * boardFailed and boardGone. The pairing and mainFailed flags and the single UI handler are shared
 * state, and the handler carries the retry, snapshot and nightly runnables. boardLoaded starts a
 * ten-minute snapshot cycle, and boardFailed schedules retries with a growing delay. A remote-key
 * menu and a JavaScript bridge for the bundled pairing page let the link be changed.
 */
package dev.bellefen.studio.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The Studio room screen for TV-style displays.
 *
 * <p>Shows the board fullscreen in a WebView. While the board cannot load,
 * the last saved snapshot of it is shown and the board is retried, sooner
 * once the network comes back.</p>
 */
public class MainActivity extends Activity {

  static final String PREFS = "screen";
  /** Preference key of the saved board link. */
  static final String KEY_LINK = "link";
  /**
   * File name, inside the app's files directory, of the last saved board picture; saveSnapshot
   * writes it through a .tmp sibling, and changing, pairing or a gone link deletes it.
   */
  static final String SNAP = "last-board.jpg";
  static final String TAG = "StudioScreen";

  /**
   * Extension-to-type table used by asset(); only these five extensions are served, and any other
   * gets a 403.
   */
  private static final Map<String, String> MIME = new HashMap<>();
  static { MIME.put("html", "text/html");
    MIME.put("js", "text/javascript"); MIME.put("css", "text/css");
    MIME.put("svg", "image/svg+xml"); MIME.put("png", "image/png"); }

  private WebView web;
  private FrameLayout root;
  private ImageView snap;
  private TextView note;
  private String link;
  /**
   * pairing is true while the bundled pairing page is showing; mainFailed is true from a board
   * load failure until the next loadBoard, and it stops snapshots and lets retries run.
   */
  private boolean pairing, mainFailed;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Delay before the next retry after a failure; it starts at 15 s, doubles per failure up to 120
   * s, and is reset by boardLoaded and by a regained network.
   */
  private int retryMs = 15000;
  /**
   * Wall-clock time of the last loadBoard, read by the nightly reload.
   */
  private long boardStarted;
  private ConnectivityManager.NetworkCallback netCb;

  /**
   * Fullscreen view handed over by the page, for example a video; while set it sits above
   * everything and snapshots capture it instead of the WebView.
   */
  private View customView;
  private WebChromeClient.CustomViewCallback customCb;
  private AlertDialog dialog;

  /**
   * Reloads only if the board is still failing and pairing has not started meanwhile; loadBoard
   * clears mainFailed again.
   */
  private final Runnable retry = () -> {
    if (!pairing && mainFailed) loadBoard();
  };

  /** Saves the current screen as the fallback shown when the board cannot load. */
  private final Runnable snapshot = this::takeSnapshot;

  /**
   * Checks every half hour; during the 04:00 hour it reloads a working board
   * that has been open for more than 20 hours.
   */
  private final Runnable nightly = new Runnable() {
    @Override public void run() {
      // 20 * 3600000L is 72,000,000 ms, which is 20 hours.
      if (!pairing && !mainFailed && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 4
          && System.currentTimeMillis() - boardStarted > 20 * 3600000L) {
        loadBoard();
      }
      // Re-posts itself on every run, whether or not it reloaded, so the check continues until
      // onDestroy clears the handler.
      ui.postDelayed(this, 30 * 60 * 1000L);
    }
  };

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    snap = new ImageView(this);
    snap.setScaleType(ImageView.ScaleType.FIT_CENTER);
    snap.setVisibility(View.GONE);
    note = new TextView(this);
    note.setTextColor(0xffb8c2d3);
    note.setTextSize(18);
    note.setGravity(Gravity.CENTER);
    note.setPadding(48, 24, 48, 24);
    note.setVisibility(View.GONE);
    setContentView(root);

    // makeWebView inserts the WebView at index 0, so snap and note, added afterwards, sit above
    // it, even after a rebuild.
    makeWebView();
    root.addView(snap, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    root.addView(note, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

    immersive();
    watchNetwork();

    // A saved link is used only while it is still a valid board link.
    String saved = prefs().getString(KEY_LINK, null);
    link = Links.shellWith(saved != null && Links.isBoardLink(saved) ? saved : null);
    loadBoard();
    // Starts the half-hourly nightly check.
    ui.postDelayed(nightly, 30 * 60 * 1000L);
    // On Android 13+ back is handled through the back dispatcher.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBack);
    }
  }

  /** Does nothing while a dialog is open; otherwise leaves pairing or opens the menu. */
  private void onBack() {
    if (dialog != null && dialog.isShowing()) return;
    if (pairing) finish(); else showMenu();
  }

  // ---- Storage ----------------------------------------------------------

  SharedPreferences prefs() {
    return getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  // ---- One WebView, rebuilt after a renderer crash ------------------------

  private void makeWebView() {
    // Tears down a previous instance first; after a renderer crash web has already been set to
    // null, so this branch is skipped.
    if (web != null) { root.removeView(web); web.destroy(); }
    web = new WebView(this);
    web.setBackgroundColor(Color.BLACK);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // Autoplay so board clips and screen effects run without a tap.
    s.setMediaPlaybackRequiresUserGesture(false);
    // The page reaches no local files or content providers; bundled files come only through
    // asset().
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(false);
    web.setFocusable(true);
    web.setFocusableInTouchMode(true);
    web.setWebViewClient(new Client());
    web.setWebChromeClient(new Chrome());
    // Index 0 keeps the WebView below the snapshot image and the note.
    root.addView(web, 0, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    web.requestFocus();
  }

  // ---- Pairing and the board -------------------------------------------

  private void showPairing() {
    // Clears the link and stops retries and snapshot captures so nothing from the board runs
    // behind the pairing page; the TV bridge is added before loadUrl because an added interface
    // becomes visible only to pages loaded afterwards.
    pairing = true;
    link = null;
    mainFailed = false;
    ui.removeCallbacks(retry);
    ui.removeCallbacks(snapshot);
    hideSnapshot();
    web.addJavascriptInterface(new Bridge(), "TV");
    web.loadUrl(Links.PAIR_PAGE);
  }

  private void loadBoard() {
    // Leaving pairing removes the TV bridge so board pages cannot call it.
    if (pairing) {
      pairing = false;
      web.removeJavascriptInterface("TV");
    }
    mainFailed = false;
    boardStarted = System.currentTimeMillis();
    // Clearing mainFailed and any pending retry makes this load a fresh attempt, so a failure
    // reaches boardFailed again.
    ui.removeCallbacks(retry);
    web.loadUrl(link);
  }

  /** A board page really loaded: good network, good link. */
  private void boardLoaded() {
    retryMs = 15000;
    // Rechecks state when it fires, so a failure or pairing within the 2.5 s keeps the snapshot
    // visible.
    ui.postDelayed(() -> {
      if (mainFailed || pairing) return;
      hideSnapshot();
    }, 2500);
    // Begin the capture cycle; takeSnapshot re-arms itself every ten minutes.
    ui.removeCallbacks(snapshot);
    ui.postDelayed(snapshot, 20000);
  }

  /** The board did not load, so show the last screen it produced. */
  private void boardFailed(String why) {
    // Only the first failure of a load counts, so several errors for one page double the delay
    // only once.
    if (pairing || mainFailed) return;
    mainFailed = true;
    Log.i(TAG, "board page did not load: " + why);
    showSnapshot();
    ui.removeCallbacks(retry);
    // Backoff trace: retries wait 15 s, 30 s, 60 s, then 120 s from then on, until a successful
    // load resets the delay.
    ui.postDelayed(retry, retryMs);
    retryMs = Math.min(retryMs * 2, 120000);
  }

  /** The server no longer has the link: drop the snapshot and say so. */
  private void boardGone() {
    // Stops captures and deletes the saved picture, so a later failure shows the waiting note
    // rather than the old board; no retry is scheduled here.
    ui.removeCallbacks(snapshot);
    new File(getFilesDir(), SNAP).delete();
    hideSnapshot(); // before the page loads: it would sit over it
    web.loadDataWithBaseURL(null, gonePage(), "text/html", "utf-8", null);
  }

  /**
   * Builds the message page shown for a gone link from the two string resources, escaped for HTML.
   */
  private String gonePage() {
    return "<!doctype html><html><head><meta name=viewport content='width=device-width'>"
      + "<style>html{background:#000;color:#e8ecf3;font:28px/1.4 sans-serif}"
      + "body{display:flex;flex-direction:column;align-items:center;justify-content:center;"
      + "height:90vh;margin:0;text-align:center}p{color:#9aa6b8;font-size:22px}</style>"
      + "</head><body><h1>" + esc(getString(R.string.gone)) + "</h1><p>"
      + esc(getString(R.string.gone_p)) + "</p></body></html>";
  }

  static String esc(String s) {
    // & is replaced first so the entities added by later replacements are not escaped again; for
    // example "<" becomes "&lt;" and not "&amp;lt;".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ---- Snapshot ---------------------------------------------------------

  private void showSnapshot() {
    File img = new File(getFilesDir(), SNAP);
    // With no saved file, or one that cannot be decoded, bmp is null, and the note asks the viewer
    // to wait for the network instead.
    Bitmap bmp = img.exists() ? BitmapFactory.decodeFile(img.getPath()) : null;
    snap.setBackgroundColor(Color.BLACK);
    snap.setImageBitmap(bmp);
    snap.setVisibility(View.VISIBLE);
    if (bmp != null) note.setVisibility(View.GONE);
    else { note.setText(R.string.waiting_net); note.setVisibility(View.VISIBLE); }
  }

  /** Hides the fallback picture and the note, and releases the bitmap. */
  private void hideSnapshot() {
    snap.setVisibility(View.GONE);
    snap.setImageDrawable(null);
    note.setVisibility(View.GONE);
  }

  private void takeSnapshot() {
    // Drops any queued run first, so calls from boardLoaded and from itself never leave two cycles
    // running.
    ui.removeCallbacks(snapshot);
    // Ends the cycle while pairing or failed; boardLoaded restarts it.
    if (pairing || mainFailed || isFinishing()) return;
    // Re-arms for ten minutes (600000 ms) before the checks below, so a skipped capture still
    // keeps the cycle going.
    ui.postDelayed(snapshot, 600000);
    // Never replace the picture with a frame of our own chrome.
    if (dialog != null && dialog.isShowing()) return;
    View target = customView != null ? customView : web;
    int w = target.getWidth(), h = target.getHeight();
    // A view not yet laid out has zero size, and createBitmap would throw for it.
    if (w <= 0 || h <= 0) return;
    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // PixelCopy reads the window's rendered pixels into the bitmap and reports on the ui
        // handler; only a successful copy is saved, and the return skips the draw fallback.
        PixelCopy.request(getWindow(), bmp, r -> {
          if (r == PixelCopy.SUCCESS) saveSnapshot(bmp);
        }, ui);
        return;
      } catch (Exception ignored) {
        // Fall back to drawing the view.
      }
    }
    // Below API 26, or when the request throws, the view is drawn into the bitmap in software.
    target.draw(new Canvas(bmp));
    saveSnapshot(bmp);
  }

  private void saveSnapshot(Bitmap bmp) {
    // Checked again because a PixelCopy result arrives later, after a failure or pairing may have
    // begun.
    if (pairing || mainFailed) return;
    // Writes to a .tmp file and renames it, so the saved picture is replaced whole; if compressing
    // throws, the old picture stays.
    File tmp = new File(getFilesDir(), SNAP + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      bmp.compress(Bitmap.CompressFormat.JPEG, 82, out);
    } catch (Exception e) { return; }
    tmp.renameTo(new File(getFilesDir(), SNAP));
  }

  // ---- Bundled assets ---------------------------------------------------

  /** Serves the bundled pairing page files; anything else is blocked. */
  private WebResourceResponse asset(String path) {
    // Accepts only paths under /pair/ with no "..", so assets outside that folder cannot be
    // reached.
    if (path == null || !path.startsWith("/pair/") || path.contains("..")) return blocked();
    // Takes the text after the last dot, so "/pair/tv.html" gives "html"; a path with no dot
    // yields the whole path, which is not in MIME and is blocked.
    String ext = path.substring(path.lastIndexOf('.') + 1);
    String mime = MIME.get(ext);
    if (mime == null) return blocked();
    try {
      // The leading slash is dropped because asset names are relative, as in "pair/tv.html".
      InputStream in = getAssets().open(path.substring(1));
      WebResourceResponse r = new WebResourceResponse(mime, "utf-8", in);
      Map<String, String> h = new HashMap<>();
      h.put("Cache-Control", "no-cache");
      r.setResponseHeaders(h);
      return r;
    } catch (Exception e) {
      return blocked();
    }
  }

  private static WebResourceResponse blocked() {
    WebResourceResponse r = new WebResourceResponse("text/plain", "utf-8",
        new ByteArrayInputStream(new byte[0]));
    // Every refused request gets this empty body with status 403.
    r.setStatusCodeAndReasonPhrase(403, "Blocked");
    return r;
  }

  // ---- Network ----------------------------------------------------------

  private void watchNetwork() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (cm == null) return;
    // Default network, not Wi-Fi: an Ethernet display must come back up.
    netCb = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network network) {
        // Posted to the ui handler with a 3 s delay; it resets the backoff to 15 s and reloads at
        // once, but only if the board is currently failing.
        ui.postDelayed(() -> {
          if (!pairing && mainFailed) { retryMs = 15000; loadBoard(); }
        }, 3000);
      }
    };
    // If registration throws, netCb stays null, so onDestroy does not try to unregister it.
    try { cm.registerDefaultNetworkCallback(netCb); } catch (Exception e) { netCb = null; }
  }

  // ---- Menu -------------------------------------------------------------

  /**
   * Remote keys: Menu opens the menu, Back goes through onBack, Escape is
   * swallowed. While a dialog is showing the keys go to the dialog.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent e) {
    int k = e.getKeyCode();
    if (k != KeyEvent.KEYCODE_BACK && k != KeyEvent.KEYCODE_MENU
        && k != KeyEvent.KEYCODE_ESCAPE) return super.dispatchKeyEvent(e);
    // An open dialog gets these keys unchanged, so Back closes the dialog.
    if (dialog != null && dialog.isShowing()) return super.dispatchKeyEvent(e);
    // Only the up event of an uncanceled press acts, so one press triggers one action; the down
    // event is still consumed below.
    if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) {
      // Menu does nothing while pairing; Back follows onBack.
      if (k == KeyEvent.KEYCODE_ESCAPE) { /* swallowed */ }
      else if (k == KeyEvent.KEYCODE_MENU) { if (!pairing) showMenu(); }
      else onBack();
    }
    return true; // all events of these keys are consumed
  }

  private void showMenu() {
    // "Start at boot" is offered on Android 10+ while the overlay
    // permission is missing.
    final CharSequence[] items =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !canStartAtBoot()
          ? new CharSequence[] {
              getString(R.string.keep), getString(R.string.change),
              getString(R.string.boot), getString(R.string.privacy),
              getString(R.string.exit) }
          : new CharSequence[] {
              getString(R.string.keep), getString(R.string.change),
              getString(R.string.privacy), getString(R.string.exit) };
    // The click handler compares item text rather than position because the list has four or five
    // entries depending on canStartAtBoot; the keep entry matches nothing and just closes the
    // menu.
    dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(R.string.menu_title)
        .setItems(items, (d, which) -> {
          String t = items[which].toString();
          if (t.equals(getString(R.string.change))) confirmChange();
          else if (t.equals(getString(R.string.boot))) askBootPermission();
          else if (t.equals(getString(R.string.privacy))) showPrivacy();
          else if (t.equals(getString(R.string.exit))) finish();
        })
        .create();
    // Each dialog's dismiss listener calls immersive again so the system bars are hidden once the
    // dialog is gone.
    dialog.setOnDismissListener(d -> immersive());
    dialog.show();
  }

  private void showPrivacy() {
    dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(R.string.privacy)
        .setMessage(getString(R.string.privacy_p) + "\n\n" + Links.PRIVACY)
        .setPositiveButton(android.R.string.ok, null)
        .create();
    dialog.setOnDismissListener(d -> immersive());
    dialog.show();
  }

  private void confirmChange() {
    dialog = new AlertDialog.Builder(this,
        android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(R.string.change_q)
        .setMessage(R.string.change_p)
        .setPositiveButton(R.string.change, (d, w) -> changeBoard())
        .setNegativeButton(R.string.cancel, null)
        .create();
    dialog.setOnDismissListener(d -> immersive());
    dialog.show();
    // Focus Cancel by default, once the dialog is laid out: a button without a size takes no focus.
    View cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    cancel.post(cancel::requestFocus);
  }

  /** Forgets the saved link and snapshot and opens the board page with a reset. */
  void changeBoard() {
    // With the saved link removed, the next onCreate passes null to Links.shellWith, and the old
    // board's snapshot is deleted.
    prefs().edit().remove(KEY_LINK).apply();
    new File(getFilesDir(), SNAP).delete();
    // The reset page goes through loadBoard, so retries and failure handling apply to it as to any
    // board load.
    link = Links.SHELL + "?reset=1";
    loadBoard();
  }

  /**
   * Whether the screen may start itself at boot: always before Android 10,
   * from Android 10 on only with the overlay permission.
   */
  boolean canStartAtBoot() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        || Settings.canDrawOverlays(this);
  }

  private void askBootPermission() {
    // Tries the overlay settings page for this package, then the general one, and shows a dialog
    // if neither can be opened.
    try {
      startActivity(new Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName())));
    } catch (ActivityNotFoundException
        | SecurityException none) {
      try {
        startActivity(new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
      } catch (ActivityNotFoundException
          | SecurityException alsoNone) {
        dialog = new AlertDialog.Builder(this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.boot).setMessage(R.string.boot_none)
            .setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnDismissListener(d -> immersive());
        dialog.show();
      }
    }
  }

  // ---- WebViewClient ----------------------------------------------------

  final class Client extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
      String url = r.getUrl().toString();
      // While pairing only the pairing page may load; on the board a
      // main-frame navigation must pass Links.mayFetch.
      if (pairing) return !url.startsWith(Links.PAIR_PAGE);
      // Subframe navigations are not blocked here; their requests still pass through
      // shouldInterceptRequest.
      if (!r.isForMainFrame()) return false;
      // A board page that sends its main frame to the pairing page starts pairing.
      if (url.equals(Links.PAIR_PAGE)) { showPairing(); return true; }
      return !Links.mayFetch(url);
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
      Uri u = r.getUrl();
      // Requests to the local asset host are answered by asset() and never reach the network, in
      // either mode.
      if (Links.ASSETS_HOST.equals(u.getHost()) && "https".equals(u.getScheme()))
        return asset(u.getPath());
      // The board's own subresources over HTTPS load normally.
      if (!r.isForMainFrame() && !pairing && "https".equals(u.getScheme())) return null;
      if (!r.isForMainFrame() && !pairing && Links.isHomeVideo(u.toString()))
        return null;
      // Everything else, including main-frame loads and any request while pairing, must pass
      // Links.mayFetch or gets a 403.
      if (!Links.mayFetch(u.toString())) return blocked();
      return null;
    }

    @Override public void onPageFinished(WebView v, String url) {
      // Only https pages count as a loaded board, so the gone page, loaded from data without an
      // https address, does not count; mainFailed keeps the error page of a failed load from
      // counting.
      if (!pairing && !mainFailed && url != null && url.startsWith("https://")) {
        boardLoaded();
      }
    }

    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
      // Only main-frame errors fail the board; a broken image or script does not.
      if (r.isForMainFrame()) boardFailed(e.getErrorCode() + " " + e.getDescription());
    }

    @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
      if (!r.isForMainFrame() || pairing) return;
      int code = e.getStatusCode();
      // A deleted link is not a bad network.
      if (code == 404 || code == 410) boardGone();
      else if (code >= 500) boardFailed("http " + code);
    }

    @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
      Log.w(TAG, "render process gone; starting again");
      // web is cleared before makeWebView so it does not remove and destroy the dead view a second
      // time.
      web = null;
      root.removeView(v);
      v.destroy();
      makeWebView();
      // Return to whatever was showing before the crash.
      if (pairing) showPairing(); else loadBoard();
      // Returning true tells the WebView the crash was handled, so the app process keeps running.
      return true;
    }
  }

  // ---- WebChromeClient --------------------------------------------------

  final class Chrome extends WebChromeClient {
    @Override public void onShowCustomView(View view, CustomViewCallback cb) {
      // A second fullscreen request while one is shown is refused by telling its callback that it
      // is hidden.
      if (customView != null) { cb.onCustomViewHidden(); return; }
      customView = view;
      customCb = cb;
      root.addView(view, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      view.requestFocus();
      immersive();
    }

    @Override public void onHideCustomView() {
      if (customView == null) return;
      root.removeView(customView);
      customView = null;
      customCb = null;
      // Focus goes back to the WebView so remote keys reach the page again.
      web.requestFocus();
    }

    @Override public Bitmap getDefaultVideoPoster() {
      // A 1×1 bitmap, transparent as created, replaces the default video poster.
      return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
  }

  // ---- The bridge handed to the local pairing page ----------------------

  /** Called off the UI thread, so the work is posted to the UI handler. */
  final class Bridge {
    @JavascriptInterface public boolean paired(String link) {
      // Returns false at once for a link that Links.isBoardLink rejects; true means only that the
      // link was accepted, because the switch happens later on the UI thread.
      if (!Links.isBoardLink(link)) return false;
      ui.post(() -> {
        // Pairing may have ended before this runs, so a late call changes nothing.
        if (!pairing) return;
        prefs().edit().putString(KEY_LINK, link).apply();
        // The link is saved and the old board's picture deleted before loadBoard, which also
        // removes the bridge.
        new File(getFilesDir(), SNAP).delete();
        MainActivity.this.link = link;
        loadBoard();
      });
      return true;
    }
  }

  // ---- Window -----------------------------------------------------------

  @Override public void onWindowFocusChanged(boolean f) {
    super.onWindowFocusChanged(f);
    // Regaining focus, for example after a dialog closes, hides the system bars again.
    if (f) immersive();
  }

  private void immersive() {
    // IMMERSIVE_STICKY lets the bars appear briefly on a swipe and then hide again without any
    // callback here.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

  /**
   * The WebView is paused when the activity stops and resumed in onStart and onResume.
   */
  @Override protected void onStop() {
    super.onStop();
    if (web != null) web.onPause();
  }

  @Override protected void onStart() {
    super.onStart();
    if (web != null) web.onResume();
  }

  @Override protected void onDestroy() {
    // Clears retry, snapshot, nightly and any posted lambdas so none of them runs on a destroyed
    // activity.
    ui.removeCallbacksAndMessages(null);
    if (netCb != null) {
      try {
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb);
      } catch (Exception ignored) {}
    }
    // Do not leak an open dialog's window.
    if (dialog != null) dialog.dismiss();
    if (web != null) {
      root.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // A repeated launch keeps the current page; only restore fullscreen.
    immersive();
  }
}
