/*
 * Stand-in for the app's two outside servers, the version API (https://app.example) and the APK
 * host (https://updates.example), for runs and tests on this machine. It serves over HTTPS on
 * port 443 with a self-signed certificate for both names, made with the JDK's keytool:
 *   GET /api/app/version?...  a version JSON built from what it is given, with the download URL
 *                             of the APK it serves and that file's real sha256
 *   GET /<apk file name>      the APK file, with its length
 * The app's URLs stay as written: the JVM maps both names to this machine with
 * -Djdk.net.hosts.file=stubs/hosts, and trustInThisJvm() trusts the certificate.
 *
 * Alone: java stubs/src/stubs/UpdateServer.java APK VERSION_CODE VERSION_NAME CHANGELOG FORCE
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final SSLContext context;

    /** Starts serving apk as the version described by the other values. */
    public UpdateServer(File apk, int versionCode, String versionName, String changelog, boolean force)
            throws Exception {
        KeyStore keys = certificate();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        String json = "{\"versionCode\":" + versionCode
                + ",\"versionName\":" + quote(versionName)
                + ",\"changelog\":" + quote(changelog)
                + ",\"forceUpdate\":" + force
                + ",\"downloadUrl\":" + quote("https://updates.example/" + apk.getName())
                + ",\"sha256\":" + quote(sha256(apk)) + "}";
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("app.example") && path.equals("/api/app/version")) {
                send(exchange, json.getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (host.equals("updates.example") && path.equals("/" + apk.getName())) {
                send(exchange, Files.readAllBytes(apk.toPath()), "application/vnd.android.package-archive");
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /** Makes HTTPS connections of this JVM trust the stand-in's certificate. */
    public void trustInThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A key pair and self-signed certificate for both host names, made once per run. */
    private static KeyStore certificate() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "update-server-" + ProcessHandle.current().pid() + ".p12");
        if (!store.isFile()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=app.example", "-ext", "SAN=dns:app.example,dns:updates.example",
                    "-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            store.deleteOnExit();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3], Boolean.parseBoolean(args[4]));
        System.out.println("Serving " + args[0] + " as version " + args[1] + " on port 443; Ctrl-C stops it.");
    }
}
