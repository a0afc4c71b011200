package com.meldeza.stub.backup;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backup server that RemoteBackupHelper talks to (utils/backup/Api.kt, base URL
 * BuildSettings.BACKUP_BASE_URL): a small HTTP server on 127.0.0.1 keeping each login's zips in
 * the folder store/&lt;login&gt;/, behind HTTP Basic auth with the user and password it is given.
 * <ul>
 * <li>POST api/getUserData.php, form login: the login's zips as [{"fileName","url","size"}], url
 * relative to the base URL;</li>
 * <li>POST api/uploadZip.php, multipart login, fileName, file: keeps the file under fileName;</li>
 * <li>POST api/deleteZip.php, form login, fileName: deletes it (404 if there is none);</li>
 * <li>GET files/&lt;login&gt;/&lt;fileName&gt;: the zip.</li>
 * </ul>
 * Answers {"message"} to upload and delete; 401 without the right credentials, 400 for a request
 * that lacks a field.
 *
 * <pre>
 * BuildSettings.BACKUP_BASE_URL = BackupStub.start(new File("target/backup-stub"), user, password).url();
 * </pre>
 */
public final class BackupStub {
    private final HttpServer server;
    private final File store;
    private final String credentials;

    private BackupStub(HttpServer server, File store, String user, String password) {
        this.server = server;
        this.store = store;
        this.credentials = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the server on a free port of 127.0.0.1, keeping the zips under store. */
    public static BackupStub start(File store, String user, String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BackupStub stub = new BackupStub(server, store, user, password);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    /** The base URL to give the app (ends with "/"). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The folder where the login's zips are kept. */
    public File folder(String login) {
        return new File(store, login);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, message("unauthorized"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> fields = type.startsWith("multipart/form-data") ? multipart(type, body) : form(body);
            if (path.startsWith("/files/") && "GET".equals(exchange.getRequestMethod())) {
                String[] names = path.substring("/files/".length()).split("/", 2);
                File file = names.length == 2 ? zip(names[0], names[1]) : null;
                if (file == null || !file.isFile()) {
                    reply(exchange, 404, message("no such file"));
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            String login = text(fields, "login");
            File folder = login == null ? null : zip(login, "");
            if (folder == null) {
                reply(exchange, 400, message("login missing or not valid"));
                return;
            }
            switch (path) {
                case "/api/getUserData.php":
                    reply(exchange, 200, json(list(login)));
                    return;
                case "/api/uploadZip.php": {
                    File file = zip(login, text(fields, "fileName"));
                    if (file == null || !fields.containsKey("file")) {
                        reply(exchange, 400, message("fileName or file missing"));
                        return;
                    }
                    folder.mkdirs();
                    Files.write(file.toPath(), fields.get("file"));
                    reply(exchange, 200, message("uploaded " + file.getName()));
                    return;
                }
                case "/api/deleteZip.php": {
                    File file = zip(login, text(fields, "fileName"));
                    if (file == null || !file.delete()) {
                        reply(exchange, 404, message("no such file"));
                        return;
                    }
                    reply(exchange, 200, message("deleted " + file.getName()));
                    return;
                }
                default:
                    reply(exchange, 404, message("no such call"));
            }
        } finally {
            exchange.close();
        }
    }

    private List<Map<String, Object>> list(String login) {
        List<Map<String, Object>> files = new ArrayList<>();
        File[] zips = folder(login).listFiles(File::isFile);
        if (zips == null) {
            return files;
        }
        List<File> sorted = new ArrayList<>(List.of(zips));
        Collections.sort(sorted);
        for (File zip : sorted) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("fileName", zip.getName());
            file.put("url", "files/" + encode(login) + "/" + encode(zip.getName()));
            file.put("size", zip.length());
            files.add(file);
        }
        return files;
    }

    /** The login's file of that name (the login's folder for ""), or null for a name that leaves it. */
    private File zip(String login, String name) {
        if (name == null || !plain(login) || !(name.isEmpty() || plain(name))) {
            return null;
        }
        return name.isEmpty() ? folder(login) : new File(folder(login), name);
    }

    private static boolean plain(String name) {
        return !name.isEmpty() && !name.startsWith(".") && !name.contains("/") && !name.contains("\\");
    }

    private static String text(Map<String, byte[]> fields, String name) {
        byte[] value = fields.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> form(byte[] body) throws IOException {
        Map<String, byte[]> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> fields = new HashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive the split.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headersEnd < 0 || name < 0 || name > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    private static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] message(String text) {
        return json(Collections.singletonMap("message", text));
    }

    private static byte[] json(Object value) {
        return new Gson().toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
