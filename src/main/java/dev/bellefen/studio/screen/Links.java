/*
 * Static URL checks and builders. isBoardLink decides whether a link may be loaded as a board, and
 * shellWith embeds such a link in the shell page URL. mayFetch accepts only a few schemes and
 * hosts, and isHomeVideo accepts http URLs on private IPv4 hosts. The checks parse with
 * java.net.URI and turn any exception into false, and shellWith falls back to the bare shell on
 * failure. isBoardLink and mayFetch share isOurHost for the exact host list.
 */
package dev.bellefen.studio.screen;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

final class Links {

    static final String SHELL = "https://vendor.example/palmtop/webapp/tv.html";
    /**
     * The qualified Links.ASSETS_HOST is a compile-time constant, so this forward reference
     * compiles and folds to the https URL on the assets host with path /pair/tv.html.
     */
    static final String PAIR_PAGE = "https://" + Links.ASSETS_HOST + "/pair/tv.html";
    static final String PRIVACY = "https://vendor.example/palmtop/legal/privacy.html";
    static final String ASSETS_HOST = "appassets.androidplatform.net";
    /**
     * Length cap used by isBoardLink and isHomeVideo.
     */
    static final int MAX_LEN = 4096;

    private Links() { }

    static boolean isBoardLink(String link) {
        // Empty strings and links longer than 4096 characters fail before the character scan.
        if (link == null || link.isEmpty() || link.length() > MAX_LEN) return false;
        // Reject control characters, spaces, DEL and backslashes before anything gets parsed.
        for (int i = 0; i < link.length(); i++) {
            char c = link.charAt(i);
            if (c <= 0x20 || c == 0x7F || c == '\\') return false;
        }
        try {
            URI uri = new URI(link);
            if (!"https".equals(uri.getScheme())) return false;
            // Any user info or explicit port, even :443, rejects a board link, whereas mayFetch
            // accepts 443.
            if (uri.getRawUserInfo() != null || uri.getPort() != -1) return false;
            if (!isOurHost(uri.getHost())) return false;
            // The path must stay under /palmtop/ both raw and normalized, with no dot-dot segments.
            String path = uri.getRawPath();
            if (path == null || !path.startsWith("/palmtop/")) return false;
            // Example: /palmtop/../x normalizes to /x and fails here. /palmtop/a/../b normalizes
            // to /palmtop/b and passes, but its raw path contains "/../" and is rejected on the
            // next line.
            String normal = uri.normalize().getRawPath();
            if (normal == null || !normal.startsWith("/palmtop/")) return false;
            // Lowercasing makes %2E%2E, %2e%2E and %2e%2e all match, so percent-encoded dot-dot
            // segments, which normalize() does not resolve, are rejected as well.
            return !path.contains("/../") && !path.endsWith("/..")
                    && !path.toLowerCase(Locale.ROOT).contains("%2e%2e");
        } catch (Exception huh) {
            return false;
        }
    }

    // Exact host matches only, case-insensitive.
    static boolean isOurHost(String host) {
        if (host == null) return false;
        // Locale.ROOT keeps the comparison independent of device locale. Any subdomain other than
        // www fails.
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("vendor.example") || host.equals("www.vendor.example");
    }

    // Allows data:, blob: and about: URLs, and https on the default port to our own hosts
    // or the local assets host.
    static boolean mayFetch(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        // These three schemes match case-insensitively and return true before any URI parsing.
        if (lower.startsWith("data:") || lower.startsWith("blob:") || lower.startsWith("about:"))
            return true;
        try {
            URI uri = new URI(url);
            if (!"https".equals(uri.getScheme())) return false;
            int port = uri.getPort();
            if (port != -1 && port != 443) return false;
            if (isOurHost(uri.getHost())) return true;
            // The assets host is compared exactly, without the lowercasing that isOurHost applies.
            return ASSETS_HOST.equals(uri.getHost());
        } catch (Exception huh) {
            return false;
        }
    }

    // A plain http URL without user info, whose host is a private IPv4 address
    // (RFC 1918) and whose path lies under /tv/ without "..".
    static boolean isHomeVideo(String url) {
        if (url == null || url.length() > MAX_LEN) return false;
        try {
            URI uri = new URI(url);
            if (!"http".equals(uri.getScheme()) || uri.getRawUserInfo() != null) return false;
            String host = uri.getHost();
            String path = uri.getRawPath();
            // Any ".." anywhere in the raw path rejects the URL, not only whole dot-dot segments.
            if (host == null || path == null || !path.startsWith("/tv/") || path.contains(".."))
                return false;
            // The host must split into exactly four dot-separated parts. A part that is not a
            // number makes parseInt throw, which the catch turns into false.
            String[] parts = host.split("\\.");
            if (parts.length != 4) return false;
            int a = Integer.parseInt(parts[0]);
            int b = Integer.parseInt(parts[1]);
            // Each octet is checked to lie in 0..255 before the private ranges are tested.
            for (String p : parts) {
                int octet = Integer.parseInt(p);
                if (octet < 0 || octet > 255) return false;
            }
            if (a == 10) return true; // 10.0.0.0/8
            if (a == 192 && b == 168) return true; // 192.168.0.0/16
            return a == 172 && b >= 16 && b <= 31; // 172.16.0.0/12
        } catch (Exception huh) {
            return false;
        }
    }

    // The shell URL carrying a valid board link as an encoded query parameter; otherwise the bare shell.
    static String shellWith(String board) {
        // Any link failing isBoardLink yields the bare SHELL, so callers always receive a loadable
        // URL.
        if (board == null || !Links.isBoardLink(board)) return SHELL;
        try {
            // URLEncoder applies form encoding, so ":" becomes %3A and "/" becomes %2F. A space
            // would become "+", but isBoardLink already excludes spaces.
            return SHELL + "?board=" + URLEncoder.encode(board, "UTF-8");
        } catch (Exception huh) {
            return SHELL;
        }
    }

}
