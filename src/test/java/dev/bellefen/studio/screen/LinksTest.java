/*
 * Runs tables of addresses against the Links rules through all(). Board links must be https on the
 * two hosts exactly, with a path under /palmtop/ and at most Links.MAX_LEN characters. They may
 * carry no user info, explicit port, raw or percent-encoded dot segment, whitespace, control
 * character, backslash or encoded letter. mayFetch admits inline schemes and https to the hosts on
 * the default port. Home video must be plain http to a private IPv4 address under /tv/. shellWith
 * attaches only valid board links.
 */
package dev.bellefen.studio.screen;

import static org.junit.Assert.*;

import org.junit.Test;

/** The address rules that pairing, the launch and the request filter rest on. */
public class LinksTest {

  /**
   * The URL is the assertion message, so a failure names the entry that broke.
   */
  private static void all(boolean expected, java.util.function.Predicate<String> rule, String... urls) {
    for (String url : urls) assertEquals(url, expected, rule.test(url));
  }

  @Test public void boardLinksAreHttpsOnOurHostsUnderPalmtopWithoutTricks() {
    // The prefix is 31 characters, so longest is exactly Links.MAX_LEN long and longest + "a" is
    // one over.
    String longest = "https://vendor.example/palmtop/" + "a".repeat(Links.MAX_LEN - 31);
    all(true, Links::isBoardLink, ScreenTest.BOARD, "https://WWW.Vendor.example/palmtop/b?x=1",
        "https://vendor.example/palmtop/", longest);
    all(false, Links::isBoardLink, null, "", longest + "a",
        "http://vendor.example/palmtop/b", "https://board.example/palmtop/b",
        "https://cdn.vendor.example/palmtop/b", "https://me@vendor.example/palmtop/b",
        "https://vendor.example:443/palmtop/b", "https://vendor.example/palm/b",
        "https://vendor.example/palmtop/../b", "https://vendor.example/palmtop/a/../b",
        "https://vendor.example/palmtop/a/..", "https://vendor.example/palmtop/%2E%2e/b",
        "https://vendor.example/palmtop/a b", "https://vendor.example/palmtop/a\nb",
        "https://vendor.example/palmtop/a\u007fb", "https://vendor.example/palmtop\\b",
        "https://vendor.example/pal%6dtop/b");
  }

  @Test public void onlyHttpsToOurHostsAndTheAssetsHostOrInlineSchemesMayBeFetched() {
    // Scheme matching ignores case, as BLOB shows. An explicit :443 counts as the default port,
    // while :8443 below is refused.
    all(true, Links::mayFetch, "data:text/html,x", "BLOB:https://vendor.example/1", "about:blank",
        "https://vendor.example/x", "https://www.vendor.example:443/x", Links.PAIR_PAGE);
    all(false, Links::mayFetch, null, "http://vendor.example/x", "https://vendor.example:8443/x",
        "https://elsewhere.example/x", "https://APPASSETS.androidplatform.net/pair/tv.html",
        "file:///sdcard/x", "https://vendor.example/a b");
  }

  @Test public void homeVideoIsPlainHttpFromPrivateAddressesUnderTv() {
    // The allowed ranges are 10/8, 172.16 to 172.31 and 192.168/16, each checked just inside and
    // outside. An address needs four octets of at most 255, and host names are refused.
    all(true, Links::isHomeVideo, "http://10.0.0.1/tv/a.mp4", "http://172.16.0.1/tv/a",
        "http://172.31.255.255/tv/a", "http://192.168.1.20:8080/tv/a");
    all(false, Links::isHomeVideo, null, "http://9.255.255.255/tv/a", "http://11.0.0.1/tv/a",
        "http://172.15.0.1/tv/a", "http://172.32.0.1/tv/a", "http://192.169.0.1/tv/a",
        "http://10.0.0.256/tv/a", "http://10.0.0/tv/a", "http://nas.local/tv/a",
        "https://10.0.0.1/tv/a", "http://u@10.0.0.1/tv/a", "http://10.0.0.1/films/a",
        "http://10.0.0.1/tv/../a", "http://10.0.0.1/tv/a..b",
        "http://10.0.0.1/tv/" + "a".repeat(Links.MAX_LEN));
  }

  @Test public void theShellCarriesOnlyAValidBoardLinkEncoded() {
    assertEquals(Links.SHELL, Links.shellWith(null));
    assertEquals(Links.SHELL, Links.shellWith("https://elsewhere.example/palmtop/b"));
    // A valid link is percent-encoded in full, including ":", "/", "?", "=" and "&", and appended
    // as ?board=. Null or foreign links leave the bare shell.
    assertEquals(Links.SHELL + "?board=https%3A%2F%2Fvendor.example%2Fpalmtop%2Fb%3Fx%3D1%26y",
        Links.shellWith("https://vendor.example/palmtop/b?x=1&y"));
  }
}
