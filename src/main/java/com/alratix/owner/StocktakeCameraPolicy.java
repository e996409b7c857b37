package com.alratix.owner;

import android.webkit.PermissionRequest;

import java.net.URI;

/** The web camera is lent only to the quick stock count page on the app's own origin. */
final class StocktakeCameraPolicy {
    private static final String QUICK_COUNT_PATH = "/retail/inventory/counts/quick";

    static boolean isQuickCountDocument(String appOrigin, String url) {
        URI uri = parse(url);
        return uri != null && sameOrigin(appOrigin, uri) && QUICK_COUNT_PATH.equals(uri.getPath());
    }

    /** Allowed only from the app's origin, on the quick-count page, for video capture alone. */
    static boolean allows(String appOrigin, String requestOrigin, String currentUrl, String[] resources) {
        URI origin = parse(requestOrigin);
        return origin != null && sameOrigin(appOrigin, origin) && isQuickCountDocument(appOrigin, currentUrl)
            && resources != null && resources.length == 1
            && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0]);
    }

    private static boolean sameOrigin(String appOrigin, URI uri) {
        URI app = parse(appOrigin);
        return app != null && app.getScheme() != null && app.getHost() != null
            && app.getScheme().equalsIgnoreCase(uri.getScheme()) && app.getHost().equalsIgnoreCase(uri.getHost())
            && port(app) == port(uri);
    }

    private static int port(URI uri) {
        return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static URI parse(String value) {
        try {
            return value == null ? null : new URI(value);
        } catch (Exception ignored) {
            return null;
        }
    }
}
