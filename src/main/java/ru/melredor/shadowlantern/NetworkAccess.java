package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Every site request goes through here. The home server is the lantern setting "homeServer", a
 * base URL such as http://127.0.0.1:8080. While it is set, lan() is true, the scope is derived from
 * that address, and every request keeps its path and query but goes to that base. While it is
 * unset, the public route opens addresses unchanged.
 */
final class NetworkAccess {
    static final String HOME = "homeServer";
    private static final List<String> LANGUAGE_HOSTS = Arrays.asList("lantern-catalog.example");
    private static volatile Route route;
    private static SharedPreferences watched;
    // Held here because SharedPreferences keeps its listeners only weakly.
    private static final SharedPreferences.OnSharedPreferenceChangeListener LISTENER = (p, key) -> {
        if (key == null || key.equals(HOME)) current();
    };

    private NetworkAccess() { }

    static final class Profile {
        private final String scope;
        private Profile(String scope) { this.scope = scope; }
        String scope() { return scope; }
    }

    static final class Route {
        final Profile profile;
        private final String base;

        private Route(String base) {
            this.base = base;
            // A readable id that stays the same across restarts and is a plain file name.
            this.profile = new Profile(base.isEmpty() ? ""
                    : "home-" + base.replaceFirst("^[a-zA-Z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_"));
        }

        /** Opens url through this route, unconnected, even after another route became current. */
        HttpURLConnection open(String url) throws IOException {
            URL target = new URL(url);
            if (!target.getProtocol().equals("http") && !target.getProtocol().equals("https"))
                throw new IOException("Неверный адрес: " + url);
            if (!base.isEmpty()) target = new URL(base + target.getFile());
            return (HttpURLConnection) target.openConnection();
        }
    }

    static boolean lan() { return !current().base.isEmpty(); }

    static String scope() { return current().profile.scope(); }

    static String scoped(String name) { return scoped(scope(), name); }

    static String scoped(String scope, String name) { return scope.isEmpty() ? name : scope + "-" + name; }

    static HttpURLConnection open(String url) throws IOException { return current().open(url); }

    static HttpURLConnection open(URL url) throws IOException { return current().open(url.toString()); }

    /** Translation packages come only over https from the catalogue host, or from the home server. */
    static boolean isSiteAddress(String address) {
        try {
            URI uri = new URI(address);
            String base = current().base;
            if (!base.isEmpty() && address.startsWith(base + "/")) return true;
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && LANGUAGE_HOSTS.contains(uri.getHost().toLowerCase(java.util.Locale.ROOT));
        } catch (Exception malformed) {
            return false;
        }
    }

    /** The same Route while the setting stays; a change makes a new one and tells CoverDownloads. */
    static Route current() {
        Context app = StorageTargets.app();
        SharedPreferences prefs = app == null ? null
                : app.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        String base = prefs == null ? "" : prefs.getString(HOME, "").trim().replaceAll("/+$", "");
        Route value = route;
        if (value != null && value.base.equals(base)) return value;
        boolean changed;
        synchronized (NetworkAccess.class) {
            if (route != null && route.base.equals(base)) return route;
            if (prefs != null && prefs != watched) {
                prefs.registerOnSharedPreferenceChangeListener(LISTENER);
                watched = prefs;
            }
            changed = route != null;
            route = value = new Route(base);
        }
        if (changed) new Handler(Looper.getMainLooper()).post(CoverDownloads::networkChanged);
        return value;
    }
}
