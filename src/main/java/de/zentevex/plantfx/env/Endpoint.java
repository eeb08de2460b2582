/*
 * Reduces a broker url to host, port and TLS flag, defaulting the port by scheme. toString
 * rebuilds the address without any user info, and hasUserInfo lets callers see whether the url
 * holds credentials.
 */
package de.zentevex.plantfx.env;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * A broker address: host, port and whether it uses TLS.
 */
public record Endpoint(String host, int port, boolean tls) {

    /** Parses {@code mqtt://}, {@code tcp://}, {@code mqtts://}, {@code ssl://} or {@code tls://} urls. */
    public static Endpoint parse(String url) {
        var uri = uri(url);
        var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        boolean tls = switch (scheme) {
            case "mqtt", "tcp" -> false;
            case "mqtts", "ssl", "tls" -> true;
            default -> throw new IllegalArgumentException("broker url must start with mqtt://, tcp://, mqtts:// or ssl://");
        };
        // An opaque url such as "mqtt:broker" has a scheme but no host.
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("broker url has no host");
        }
        var port = uri.getPort() >= 0 ? uri.getPort() : tls ? 8883 : 1883;
        return new Endpoint(uri.getHost(), port, tls);
    }

    /** Whether the url carries {@code user:password@}. */
    static boolean hasUserInfo(String url) {
        return uri(url).getRawUserInfo() != null;
    }

    private static URI uri(String url) {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            // The message never repeats the url, and the cause is not attached.
            throw new IllegalArgumentException("broker url is not a valid URL");
        }
    }

    @Override
    public String toString() {
        return (tls ? "mqtts" : "mqtt") + "://" + host + ":" + port;
    }
}
