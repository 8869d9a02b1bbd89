// Stands in for the real map service, its sign-in (token) service, the collection backend, the
// navigation-track upload and the overview tile host: one small HTTPS server on localhost that
// answers from the replacement town data set (TownData). Not part of the product.
package replacement.server;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

/**
 * Start: {@code java -cp <classes>:<gson.jar> replacement.server.ReplacementServer [port]} (port
 * 18443 by default). Every start makes a new self-signed certificate for localhost and writes it
 * to {@link #certFile(int)}; a client JVM calls {@link #installTrust(int)} with the port to trust it.
 */
public final class ReplacementServer {
    public static final int DEFAULT_PORT = 18443;

    /** Where the server on this port keeps its current certificate (PEM). */
    public static Path certFile(int port) { return Path.of(System.getProperty("java.io.tmpdir"), "replacement-server", "localhost-" + port + ".pem"); }

    /** A refusal: the status and the error code the client reads from the JSON body. */
    static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    /** A 400 for a bad query or body. */
    static Fail bad(String message) { return new Fail(400, "INVALID_QUERY", message); }

    /** What a handler gets: method, path, decoded query, headers and the raw body. */
    static final class Call {
        String method, path, requestId; Map<String, String> query = new HashMap<>(); HttpExchange exchange; byte[] body;
        String q(String key) { String v = query.get(key); return v == null || v.isBlank() ? null : v.trim(); }
        String header(String key) { return exchange.getRequestHeaders().getFirst(key); }
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) { }
            throw bad("A JSON object body is required");
        }
        double number(String key) {
            try { double v = Double.parseDouble(query.getOrDefault(key, "")); if (Double.isFinite(v)) return v; } catch (NumberFormatException ignored) { }
            throw bad("Bad or missing " + key);
        }
    }

    final TownData data = new TownData();
    final Map<String, Long> tokens = new ConcurrentHashMap<>();
    final MapService maps = new MapService(this);
    final Backends backends = new Backends(this);
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);

    private ReplacementServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext(certFile(port()))));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a server on localhost:port (0 picks a free port) with a fresh certificate. */
    public static ReplacementServer start(int port) throws Exception { return new ReplacementServer(port); }

    public int port() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Replacement map service on https://localhost:" + s.port() + " (dataset " + s.data.datasetId
                + " " + s.data.version + "); certificate " + certFile(s.port()));
    }

    /** Makes a key pair and a self-signed certificate for localhost with the JDK's keytool. */
    private static SSLContext serverContext(Path pem) throws Exception {
        Files.createDirectories(pem.getParent());
        Path store = Files.createTempFile(pem.getParent(), "server", ".p12");
        Files.delete(store);
        char[] pass = randomHex(12).toCharArray();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:::1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", new String(pass), "-keypass", new String(pass));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { ks.load(in, pass); }
        Files.delete(store);
        X509Certificate cert = (X509Certificate) ks.getCertificate("localhost");
        Path tmp = Files.createTempFile(pem.getParent(), "cert", ".pem");
        Files.writeString(tmp, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{10}).encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        Files.move(tmp, pem, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    /** A TLS context that trusts the certificate of the server running on this port. */
    public static SSLContext clientContext(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (InputStream in = Files.newInputStream(certFile(port))) { ks.setCertificateEntry("replacement-server", CertificateFactory.getInstance("X.509").generateCertificate(in)); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * Makes this JVM's HTTPS clients (HttpsURLConnection and anything using the default context)
     * trust the running server, and accept the host names localhost and 127.0.0.1 for it.
     */
    public static void installTrust(int port) throws Exception {
        SSLContext ctx = clientContext(port);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "localhost".equals(host) || "127.0.0.1".equals(host) || previous.verify(host, session));
    }

    private void handle(HttpExchange ex) throws IOException {
        Call c = new Call();
        c.exchange = ex; c.method = ex.getRequestMethod(); c.path = ex.getRequestURI().getRawPath(); c.requestId = UUID.randomUUID().toString();
        int status = 200; byte[] out; String type = "application/json; charset=utf-8";
        try {
            try (InputStream in = ex.getRequestBody()) { c.body = in.readNBytes(16 * 1024 * 1024); }
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String part : raw.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                c.query.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
            c.path = URLDecoder.decode(c.path.replace("+", "%2B"), StandardCharsets.UTF_8);
            Object reply;
            if (c.path.equals("/v1/tokens")) reply = token(c);
            else if (c.path.startsWith("/v1/")) reply = maps.handle(c, c.path.substring(4));
            else reply = backends.handle(c);
            if (reply instanceof byte[] bytes) { out = bytes; type = "application/octet-stream"; }
            else out = reply.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            status = f.status;
            out = obj("code", f.code, "message", f.getMessage(), "requestId", c.requestId).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            out = obj("code", "INTERNAL_ERROR", "message", String.valueOf(e), "requestId", c.requestId).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Request-Id", c.requestId);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** The sign-in stand-in: any non-blank key sent both in the query and the header gets a token. */
    private JsonObject token(Call c) {
        if (!c.method.equals("POST")) throw new Fail(405, "METHOD_NOT_ALLOWED", "POST required");
        String key = c.q("key");
        if (key == null || !key.equals(c.header("X-Zalleno-Key"))) throw new Fail(401, "INVALID_KEY", "Unknown API key");
        String token = "zxt_" + randomHex(24);
        long expires = System.currentTimeMillis() + 3_600_000L;
        tokens.put(token, expires);
        return obj("accessToken", token, "expiresAt", expires);
    }

    /** Refuses a missing, unknown or expired bearer token (401); returns the token's expiry. */
    long checkToken(Call c) {
        String auth = c.header("Authorization");
        Long expires = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7).trim());
        if (expires == null || expires <= System.currentTimeMillis()) throw new Fail(401, "INVALID_TOKEN", "Missing or unknown access token");
        return expires;
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String sha256(byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
