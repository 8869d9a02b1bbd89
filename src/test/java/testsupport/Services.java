package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import replacement.keystore.AndroidKeyStoreProvider;
import replacement.server.ReplacementServer;

/**
 * What the tests and the start need around the program: the replacement map service on the port
 * the manifest names, trusted by this JVM, and the stand-in AndroidKeyStore provider.
 */
public final class Services {
    private static ReplacementServer server;

    private Services() {
    }

    /** Starts the server once per JVM (a second Robolectric sandbox finds the port taken). */
    public static synchronized void start() throws Exception {
        AndroidKeyStoreProvider.install();
        if (server == null) {
            try {
                server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
            } catch (BindException alreadyRunning) {
                // started by another sandbox's copy of this class
            }
        }
        ReplacementServer.installTrust(ReplacementServer.DEFAULT_PORT);
    }

    /**
     * Runs the main looper until the condition holds (work done on the program's own threads,
     * such as network calls, posts its results there), failing after timeoutMillis.
     */
    public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The service base URL, as the manifest's cn.zalleno.maps.SERVICE_URL gives it. */
    public static String baseUrl() {
        return "https://localhost:" + ReplacementServer.DEFAULT_PORT;
    }
}
