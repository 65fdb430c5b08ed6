/*
 * Stand-in for the backup portal, which can't be reached from here. Written from the app's
 * requests (api.rest.ApiInterface): a small HTTP server on the JDK's com.sun.net.httpserver that
 * keeps uploaded backups per app code and user in a folder, lists, returns and deletes them, and
 * answers errors with the ApiErrorMessage shape {"message": "..."}. Its purchase check
 * (subscriptions/verify) always refuses, since no store can be asked from here.
 *
 * Start it with
 *   java -cp target/classes org.selnolin.poultrymgr.portal.PortalServer [port] [folder]
 * (defaults 8080 and ./portal-data) and run the app with
 *   -Dpoultrymgr.api.url=http://127.0.0.1:[port]/api/
 * A test can call start(port) and stop() in-process instead.
 */
package org.selnolin.poultrymgr.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {

    /** Path under which the app's base URL ends ("http://host:port/api/"). */
    private static final String API_PATH = "/api/";
    /** Backup modes the app sends (Constants.BACKUP_MODE_MANUAL and BACKUP_MODE_AUTO). */
    private static final String[] MODES = {"manual", "auto"};
    /** Largest upload taken, well above any farm database. */
    private static final int MAX_UPLOAD_BYTES = 64 * 1024 * 1024;
    private static final Pattern APP_CODE = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    /** Backups are kept as [storage]/[app code]/[user id]/[mode]/[file name]. */
    private final File storage;
    private final Object lock = new Object();
    private HttpServer server;
    private ExecutorService executor;

    public PortalServer(File storage) {
        this.storage = storage;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File storage = new File(args.length > 1 ? args[1] : "portal-data");
        PortalServer portal = new PortalServer(storage);
        portal.start(port);
        System.out.println("Portal replacement serving " + portal.getBaseUrl()
                + " with backups in " + storage.getAbsolutePath());
        System.out.println("Run the app with -Dpoultrymgr.api.url=" + portal.getBaseUrl());
    }

    /**
     * Starts listening on the loopback address; port 0 takes any free port (see getPort()).
     */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("Already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_PATH, this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to give the app as "poultrymgr.api.url". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + API_PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(API_PATH.length());
            String method = exchange.getRequestMethod();
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("subscriptions/verify") && method.equals("POST")) {
                drain(exchange);
                sendError(exchange, 403, "Subscriptions can't be verified by this server.");
            } else if (path.equals("backups") && method.equals("POST")) {
                upload(exchange, query);
            } else if (path.equals("backups") && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals("backups/file") && method.equals("GET")) {
                download(exchange, query);
            } else if (path.equals("backups") && method.equals("DELETE")) {
                delete(exchange, query);
            } else {
                sendError(exchange, 404, "Unknown request: " + method + " " + path);
            }
        } catch (BadRequestException e) {
            sendError(exchange, 400, e.getMessage());
        } catch (IOException | RuntimeException e) {
            sendError(exchange, 500, "Server error: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        File userDir = userDir(query);
        String mode = required(query, "mode");
        if (!mode.equals(MODES[0]) && !mode.equals(MODES[1])) {
            throw new BadRequestException("Unknown backup mode: " + mode);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = contentType == null ? null
                : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (boundary == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")
                || !boundary.find()) {
            throw new BadRequestException("Expected a multipart upload");
        }
        byte[] body = readBody(exchange);
        if (body == null) {
            sendError(exchange, 413, "The backup is too large.");
            return;
        }
        FilePart part = findFilePart(body, boundary.group(1));
        if (part == null) {
            throw new BadRequestException("The upload holds no \"file\" part");
        }
        checkFileName(part.fileName);

        synchronized (lock) {
            File modeDir = new File(userDir, mode);
            if (!modeDir.isDirectory() && !modeDir.mkdirs()) {
                throw new IOException("Could not create " + modeDir);
            }
            // A name is kept once: uploading it again replaces it, whatever its mode was.
            for (String other : MODES) {
                Files.deleteIfExists(new File(new File(userDir, other), part.fileName).toPath());
            }
            Files.write(new File(modeDir, part.fileName).toPath(), part.content);
        }
        send(exchange, 200, "application/json", json("message", "Backup " + part.fileName + " saved."));
    }

    private void list(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        File userDir = userDir(query);
        List<String> files = new ArrayList<>();
        synchronized (lock) {
            for (String mode : MODES) {
                String[] names = new File(userDir, mode).list();
                if (names != null) {
                    for (String name : names) {
                        files.add(name + ":" + mode);
                    }
                }
            }
        }
        // Backup names end in a timestamp, so reverse name order lists the newest first.
        Collections.sort(files, Collections.reverseOrder());
        StringBuilder body = new StringBuilder("{\"files\":[");
        for (int i = 0; i < files.size(); i++) {
            body.append(i > 0 ? "," : "").append(quote(files.get(i)));
        }
        body.append("]}");
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        File userDir = userDir(query);
        String fileName = stripMode(required(query, "fileName"));
        checkFileName(fileName);
        byte[] content = null;
        synchronized (lock) {
            for (String mode : MODES) {
                File file = new File(new File(userDir, mode), fileName);
                if (file.isFile()) {
                    content = Files.readAllBytes(file.toPath());
                    break;
                }
            }
        }
        if (content == null) {
            sendError(exchange, 404, "Backup not found: " + fileName);
            return;
        }
        send(exchange, 200, "application/octet-stream", content);
    }

    private void delete(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        File userDir = userDir(query);
        List<String> files = query.getOrDefault("files", Collections.emptyList());
        if (files.isEmpty()) {
            throw new BadRequestException("No files named");
        }
        int deleted = 0;
        synchronized (lock) {
            for (String entry : files) {
                String fileName = stripMode(entry);
                checkFileName(fileName);
                for (String mode : MODES) {
                    if (Files.deleteIfExists(new File(new File(userDir, mode), fileName).toPath())) {
                        deleted++;
                    }
                }
            }
        }
        send(exchange, 200, "application/json", json("message", deleted + " backup(s) deleted."));
    }

    /** The folder of the user and app code named in the request. */
    private File userDir(Map<String, List<String>> query) {
        String appCode = required(query, "appCode");
        if (!APP_CODE.matcher(appCode).matches()) {
            throw new BadRequestException("Invalid app code: " + appCode);
        }
        String userId = required(query, "userId");
        long id;
        try {
            id = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            throw new BadRequestException("Invalid user id: " + userId);
        }
        if (id < 0) {
            throw new BadRequestException("Invalid user id: " + userId);
        }
        return new File(new File(storage, appCode), Long.toString(id));
    }

    private static String required(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        if (values == null || values.isEmpty() || values.get(0).isEmpty()) {
            throw new BadRequestException("Missing parameter: " + name);
        }
        return values.get(0);
    }

    /** A listed entry is "file name:mode"; the name is the part before the first colon. */
    private static String stripMode(String entry) {
        int colon = entry.indexOf(':');
        return colon < 0 ? entry : entry.substring(0, colon);
    }

    private static void checkFileName(String fileName) {
        if (fileName == null || fileName.isEmpty() || fileName.startsWith(".") || fileName.contains("/")
                || fileName.contains("\\") || fileName.contains(":")) {
            throw new BadRequestException("Invalid file name: " + fileName);
        }
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            query.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** The request body, or null when it is larger than MAX_UPLOAD_BYTES. */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (body.size() + read > MAX_UPLOAD_BYTES) {
                    return null;
                }
                body.write(buffer, 0, read);
            }
        }
        return body.toByteArray();
    }

    private static void drain(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // discard
            }
        }
    }

    /**
     * Finds the part named "file" of a multipart body: each part follows a "--boundary" line,
     * has its headers up to an empty line, and its content ends before the next "\r\n--boundary".
     */
    private static FilePart findFilePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*filename=\"([^\"]*)\"");

        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, headerEnd, headersStart);
            if (headersEnd < 0) {
                return null;
            }
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher nameMatcher = name.matcher(headers);
            Matcher fileNameMatcher = fileName.matcher(headers);
            if (nameMatcher.find() && nameMatcher.group(1).equals("file") && fileNameMatcher.find()) {
                byte[] content = new byte[contentEnd - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                return new FilePart(fileNameMatcher.group(1), content);
            }
            start = contentEnd + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json", json("message", message));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] json(String name, String value) {
        return ("{" + quote(name) + ":" + quote(value) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static final class FilePart {
        final String fileName;
        final byte[] content;

        FilePart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }

    private static final class BadRequestException extends RuntimeException {
        BadRequestException(String message) {
            super(message);
        }
    }
}
