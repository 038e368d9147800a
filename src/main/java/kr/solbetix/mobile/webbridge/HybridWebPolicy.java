/*
 * Decides which URLs the web screens may load. isTrustedOrigin accepts only https on the single
 * allowed host at port 443 with no user info. isTrusted also requires the root path, no query and
 * a known route fragment, and route builds such a URL.
 */
package kr.solbetix.mobile.webbridge;

import java.net.URI;

public final class HybridWebPolicy {
    public static final String TRUSTED_ORIGIN = "https://web.hermes.example";

    private HybridWebPolicy() {
    }

    public static boolean isTrustedOrigin(String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "web.hermes.example".equalsIgnoreCase(uri.getHost())
                    && effectivePort(uri) == 443
                    && uri.getUserInfo() == null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean isTrusted(String value) {
        if (!isTrustedOrigin(value)) return false;
        try {
            URI uri = URI.create(value);
            return "/".equals(uri.getPath())
                    && uri.getQuery() == null
                    && isMainRoute(uri.getFragment());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Any unknown or null route becomes home; for example, "settings" yields the trusted origin
     * followed by "/#home".
     */
    public static String route(String route) {
        String safeRoute = isMainRoute(route) ? route : "home";
        return TRUSTED_ORIGIN + "/#" + safeRoute;
    }

    private static int effectivePort(URI uri) {
        // URI reports a missing port as -1, which counts here as the https default, so both no
        // port and an explicit :443 pass.
        return uri.getPort() < 0 ? 443 : uri.getPort();
    }

    private static boolean isMainRoute(String route) {
        return "home".equals(route) || "knowledge".equals(route)
                || "recordings".equals(route) || "people".equals(route)
                || "more".equals(route);
    }
}
