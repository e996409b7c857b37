/*
 * Pure checks for a web session: one maps a login redirect to a status code, the others decide
 * whether a cached session may be reused.
 */
package com.alratix.owner;

import java.net.URI;

final class WebSessionPolicy {
    static int redirectStatus(String base, String location) {
        try {
            URI baseUri = URI.create(base);
            // A relative location such as /store?reason=session-unavailable resolves to the base
            // origin. The reason must appear as an exact query pair.
            URI target = baseUri.resolve(location);
            if (baseUri.getScheme().equals(target.getScheme())
                    && baseUri.getAuthority().equals(target.getAuthority())
                    && "/store".equals(target.getPath()) && target.getQuery() != null) {
                // Only this same-origin redirect maps to 503; every other redirect maps to 401.
                for (String pair : target.getQuery().split("&")) {
                    if ("reason=session-unavailable".equals(pair)) {
                        return 503;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Unknown redirects must fail closed.
        }
        return 401;
    }

    static boolean sameAccount(String current, String cached) {
        return current != null && !current.isEmpty() && current.equals(cached);
    }

    /**
     * Reuse needs the same non-empty account and token, a matching org unless the current org is
     * empty, and an expiry strictly after now.
     */
    static boolean accepts(String currentAccount, String cachedAccount, String currentToken,
                           String cachedToken, String currentOrg, String cachedOrg,
                           long cachedExpiresAt, long now) {
        return sameAccount(currentAccount, cachedAccount) && currentToken != null
                && !currentToken.isEmpty() && currentToken.equals(cachedToken)
                && (currentOrg == null || currentOrg.isEmpty()
                || currentOrg.equals(cachedOrg))
                && cachedExpiresAt > now;
    }
}
