/*
 * STAND-IN for the Dropbox API servers, for local runs and tests only. It is not the Dropbox
 * service rebuilt: it serves over HTTPS on the loopback interface just the v2 routes the
 * Dropbox SDK 3.1.5 calls for the app's Dropbox backups (files/list_folder, create_folder_v2,
 * upload, download, delete_v2 and auth/token/revoke), keeps the uploaded files in a folder of
 * its own and answers from what that folder holds. Paths are case-insensitive as in Dropbox.
 * Only the access tokens it was given are accepted; a revoked one gets 401. It makes its own
 * self-signed certificate with the JDK's keytool at start. The app reaches it through the
 * system properties dropbox.host and dropbox.cert (backup.DropboxClientFactory).
 */
package com.dropbox.stub;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxStubServer {

    private static final String PASSWORD = "stubpass";
    private static final JsonFactory JSON = new JsonFactory();

    private final File root;
    private final File certificate;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final HttpsServer server;

    /**
     * Starts the server.
     * @param root   the folder holding the files (created if missing)
     * @param port   0 for any free port
     * @param tokens the access tokens it accepts
     */
    public DropboxStubServer(File root, int port, String... tokens) throws Exception {
        this.root = root;
        root.mkdirs();
        this.tokens.addAll(Arrays.asList(tokens));

        File dir = Files.createTempDirectory("dropbox-stub").toFile();
        File keyStoreFile = new File(dir, "stub.p12");
        certificate = new File(dir, "stub.pem");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStoreFile.getPath(),
                "-storepass", PASSWORD, "-file", certificate.getPath());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/2/", this::handle);
        server.start();
    }

    /** The value for the system property dropbox.host. */
    public String getHost() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** The server's certificate (PEM), for the system property dropbox.cert. */
    public File getCertificate() {
        return certificate;
    }

    public void stop() {
        server.stop(0);
    }

    /** Usage: DropboxStubServer [port [token [folder]]] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String token = args.length > 1 ? args[1] : UUID.randomUUID().toString();
        File folder = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("dropbox-stub-files").toFile();
        DropboxStubServer stub = new DropboxStubServer(folder, port, token);
        System.out.println("Dropbox stand-in serving " + folder + "; access token: " + token);
        System.out.println("-Ddropbox.host=" + stub.getHost() + " -Ddropbox.cert=" + stub.getCertificate());
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        if (process.waitFor() != 0)
            throw new IOException("keytool failed: " + output);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            if (token == null || !tokens.contains(token)) {
                send(exchange, 401, "{\"error_summary\": \"invalid_access_token/\", "
                        + "\"error\": {\".tag\": \"invalid_access_token\"}}");
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String route = exchange.getRequestURI().getPath();
            if (route.equals("/2/auth/token/revoke")) {
                tokens.remove(token);
                send(exchange, 200, "null");
            } else if (route.equals("/2/files/list_folder")) {
                // Only path is read from the argument, so options such as recursive are ignored;
                // Dropbox lists the whole subtree when recursive is true.
                listFolder(exchange, path(new String(body, StandardCharsets.UTF_8)));
            } else if (route.equals("/2/files/create_folder_v2")) {
                File folder = resolve(path(new String(body, StandardCharsets.UTF_8)));
                if (folder.exists())
                    sendError(exchange, "path/conflict/folder/", "{\".tag\": \"path\", \"path\": {\".tag\": \"conflict\", \"conflict\": \"folder\"}}");
                else if (folder.mkdirs())
                    send(exchange, 200, "{\"metadata\": " + metadata(folder) + "}");
                else
                    throw new IOException("Cannot create " + folder);
            } else if (route.equals("/2/files/upload")) {
                // Written over any file of that name, as the app's mode "overwrite" asks
                File file = resolve(path(arg));
                // Only path is read from the argument, so mode, autorename and client_modified are
                // ignored: an upload in Dropbox's default mode, add, replaces the file here, where
                // Dropbox would return a conflict or rename it.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                send(exchange, 200, metadata(file));
            } else if (route.equals("/2/files/download")) {
                File file = resolve(path(arg));
                if (!file.isFile()) {
                    sendError(exchange, "path/not_found/", "{\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}");
                    return;
                }
                exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file));
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                byte[] content = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            } else if (route.equals("/2/files/delete_v2")) {
                File file = resolve(path(new String(body, StandardCharsets.UTF_8)));
                if (!file.exists() || file.equals(root)) {
                    sendError(exchange, "path_lookup/not_found/", "{\".tag\": \"path_lookup\", \"path_lookup\": {\".tag\": \"not_found\"}}");
                    return;
                }
                String metadata = metadata(file);
                delete(file);
                send(exchange, 200, "{\"metadata\": " + metadata + "}");
            } else {
                send(exchange, 400, "Unknown API function: " + route);
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    /** Direct children, oldest first (the app shows them in the reverse order). */
    private void listFolder(HttpExchange exchange, String path) throws IOException {
        File folder = resolve(path);
        if (!folder.isDirectory()) {
            String tag = folder.exists() ? "not_folder" : "not_found";
            sendError(exchange, "path/" + tag + "/", "{\".tag\": \"path\", \"path\": {\".tag\": \"" + tag + "\"}}");
            return;
        }
        File[] children = folder.listFiles();
        Arrays.sort(children, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        StringBuilder entries = new StringBuilder();
        for (File child : children)
            entries.append(entries.length() == 0 ? "" : ", ").append(metadata(child));
        // Every entry comes back at once with has_more false, and list_folder/continue falls to
        // the 400 reply in handle, whereas Dropbox pages long listings through that route.
        send(exchange, 200, "{\"entries\": [" + entries + "], \"cursor\": " + quote("list:" + display(folder))
                + ", \"has_more\": false}");
    }

    /** The file under the root for a Dropbox path, matching each name regardless of case. */
    private File resolve(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty())
                continue;
            File match = new File(file, name);
            String[] names = file.list();
            for (String existing : names != null ? names : new String[0])
                if (existing.equalsIgnoreCase(name))
                    match = new File(file, existing);
            file = match;
        }
        return file;
    }

    private String display(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    /** FileMetadata or FolderMetadata as the SDK reads them. */
    private String metadata(File file) {
        String display = display(file);
        String common = "\"name\": " + quote(file.getName()) + ", \"id\": " + quote("id:" + Integer.toHexString(display.toLowerCase().hashCode()))
                + ", \"path_lower\": " + quote(display.toLowerCase()) + ", \"path_display\": " + quote(display);
        if (file.isDirectory())
            return "{\".tag\": \"folder\", " + common + "}";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = quote(format.format(new Date(file.lastModified())));
        // Both times are the file's last-modified time, whereas Dropbox gives in client_modified
        // the time the client sent with the upload.
        return "{\".tag\": \"file\", " + common + ", \"client_modified\": " + modified + ", \"server_modified\": " + modified
                + ", \"rev\": " + quote(String.format("%016x", file.lastModified())) + ", \"size\": " + file.length() + "}";
    }

    /** The "path" field of a JSON argument. */
    private static String path(String json) throws IOException {
        try (JsonParser parser = JSON.createParser(json)) {
            parser.nextToken();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String field = parser.getCurrentName();
                parser.nextToken();
                if (field.equals("path"))
                    return parser.getText();
                parser.skipChildren();
            }
        }
        throw new IOException("No path in " + json);
    }

    /** JSON string; non-ASCII escaped so that it also fits in a header. */
    private static String quote(String s) {
        StringBuilder buf = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                buf.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e)
                buf.append(String.format("\\u%04x", (int) c));
            else
                buf.append(c);
        }
        return buf.append('"').toString();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    private static void sendError(HttpExchange exchange, String summary, String error) throws IOException {
        send(exchange, 409, "{\"error_summary\": " + quote(summary) + ", \"error\": " + error + "}");
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 || status == 409 || status == 401
                ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
