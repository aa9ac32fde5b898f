package com.brisatix.utilities.helpers;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * On a device an http URL opens Android's own connection (com.android.okhttp); under Robolectric
 * it opens the JVM's, which refuses the Downloader's GET once chunked streaming is set ("cannot
 * write to a URLConnection if doOutput=false"). While a test has this on, http URLs open
 * Android's connection from the android-all jar, as on a device; otherwise the JVM's as before.
 * The switch is a system property, so it holds across Robolectric's class loaders.
 */
public final class AndroidHttp {

    private static final String ON = "brisatix.test.androidHttp";
    private static final String INSTALLED = ON + ".installed";

    private AndroidHttp() {
    }

    public static void use(boolean on) throws IOException {
        // setURLStreamHandlerFactory throws an Error on a second call in the same JVM. The lock
        // and the check below make sure it is installed once.
        synchronized (URL.class) {
            // The check reads a system property, not a static field, because each Robolectric
            // class loader has its own statics.
            if (System.getProperty(INSTALLED) == null) {
                // made before the factory is set, so it keeps the JVM's handler
                final URL jvm = new URL("http://localhost/");
                final URLStreamHandler android = new com.android.okhttp.HttpHandler();
                // Only http is rerouted. Returning null leaves https and every other protocol to
                // the JVM's defaults.
                URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        // The switch is read on every open, so use(false) takes effect without
                        // reinstalling the factory.
                        return Boolean.getBoolean(ON) ? new URL(null, u.toExternalForm(), android).openConnection()
                                : new URL(jvm, u.toExternalForm()).openConnection();
                    }

                    @Override
                    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                        return Boolean.getBoolean(ON) ? new URL(null, u.toExternalForm(), android).openConnection(p)
                                : new URL(jvm, u.toExternalForm()).openConnection(p);
                    }

                    @Override
                    protected int getDefaultPort() {
                        // Gives http URLs without an explicit port the default port 80.
                        return 80;
                    }
                });
                System.setProperty(INSTALLED, "true");
            }
        }
        System.setProperty(ON, String.valueOf(on));
    }
}
