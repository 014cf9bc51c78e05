/*
 * Decides which image URLs may be fetched. The constructor checks a configured base URL once and
 * keeps its scheme, host and port. qualify then accepts only absolute URLs on that exact origin
 * whose path is in the approved set and passes strict syntax checks.
 */
package com.cyromex.zingodelivery.Common;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DriverImageUrlPolicy {
    private final URI origin;
    private final Set<String> approvedPaths;
    private final boolean validOrigin;

    public DriverImageUrlPolicy(String configuredBaseUrl,
                                boolean allowDebugLoopback,
                                Set<String> approvedPaths) {
        // Copied into an unmodifiable set; null means no path is approved.
        this.approvedPaths = approvedPaths == null
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(approvedPaths));
        URI parsed = null;
        boolean ok = false;
        try {
            parsed = URI.create(configuredBaseUrl);
            String host = parsed.getHost();
            // User info, a query or a fragment in the base URL makes the origin invalid, as does
            // any parse error caught below.
            if (parsed.getRawUserInfo() == null && parsed.getRawQuery() == null
                    && parsed.getRawFragment() == null) {
                if ("https".equals(parsed.getScheme())
                        && "api.courier.example".equalsIgnoreCase(host)
                        && port(parsed) == 443) ok = true;
                else if (allowDebugLoopback
                        && "http".equals(parsed.getScheme())
                        && loopback(host)
                        && port(parsed) > 0 && port(parsed) <= 65535) ok = true;
            }
        } catch (RuntimeException ignored) { }
        origin = parsed;
        validOrigin = ok;
    }

    public String qualify(String value) {
        // Rejects values over 2048 characters and values with leading or trailing whitespace.
        if (!validOrigin || value == null || value.length() > 2048
                || !value.equals(value.trim())) return null;
        try {
            URI candidate = URI.create(value);
            // Relative inputs have no host and fail here. Default ports compare equal, so an https
            // URL with no port matches an origin on 443.
            if (candidate.getRawUserInfo() != null
                    || candidate.getRawQuery() != null
                    || candidate.getRawFragment() != null
                    || !origin.getScheme().equals(candidate.getScheme())
                    || candidate.getHost() == null
                    || !origin.getHost().equalsIgnoreCase(candidate.getHost())
                    || port(origin) != port(candidate)) return null;
            String path = candidate.getRawPath();
            // The path must be listed exactly. It must also use only plain characters, contain no
            // dot-dot or empty segments, end in png, jpg, jpeg or webp in any case, and already be
            // normalized.
            if (path == null || !approvedPaths.contains(path)
                    || !path.matches("/[a-zA-Z0-9_./-]+")
                    || path.contains("..") || path.contains("//")
                    || !path.matches("(?i).+\\.(png|jpe?g|webp)$")
                    || !candidate.normalize().equals(candidate)) return null;
            return candidate.toASCIIString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean loopback(String host) {
        return "127.0.0.1".equals(host) || "10.0.2.2".equals(host)
                || "localhost".equals(host);
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        // An absent port becomes 443 for https and 80 for every other scheme.
        return "https".equals(uri.getScheme()) ? 443 : 80;
    }
}
