/*
 * Stand-in for DNS and TLS towards the app's servers data.example, mappacks.example and
 * route.example: a URLStreamHandlerFactory that sends https URLs for those hosts to the loopback
 * StubServer as plain http, keeping path and query. Any other https host fails with
 * UnknownHostException; every other protocol keeps the JDK's default handler.
 *
 * The factory can be set only once per JVM, and under Robolectric this class may be loaded by
 * several class loaders, so the port is not kept here: it is read at connection time from the
 * system property stubs.server.port, which StubServer.start() sets and stop() clears.
 */
package stubs.server;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.util.Set;

public final class UrlHook implements URLStreamHandlerFactory {
    public static final String PORT_PROPERTY = "stubs.server.port";
    static final Set<String> HOSTS = Set.of("data.example", "mappacks.example", "route.example");

    /** Installs the factory unless some class loader in this JVM already did. */
    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(new UrlHook());
        } catch (Error alreadySet) {
            // Set before, by this class from another class loader (or by someone else, which
            // StubServer.start() detects).
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equals(protocol) ? new Handler() : null;
    }

    static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            if (!HOSTS.contains(host)) throw new UnknownHostException(host);
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null) throw new ConnectException("no stub server running for " + host);
            String file = u.getFile().isEmpty() ? "/" : u.getFile();
            return new URL("http", "127.0.0.1", Integer.parseInt(port), file).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return openConnection(u);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
