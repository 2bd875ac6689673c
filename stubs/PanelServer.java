// Stand-in for the admin panel's server (the real one can't be had here): serves the update-check
// JSON and the files of one folder, for the app's update and download jobs.
// Run: java stubs/PanelServer.java PORT FOLDER [TOKEN]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

public final class PanelServer {

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Listening on http://127.0.0.1:" + s.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder, String token) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            try (ex) {
                handle(ex, folder, token);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            }
        });
        s.start();
        return s;
    }

    private static void handle(HttpExchange ex, Path folder, String token) throws Exception {
        String path = ex.getRequestURI().getPath(), name = path.substring(path.indexOf('/', 1) + 1);
        if (!ex.getRequestMethod().equals("GET")) {
            send(ex, 405, null, new byte[0]);
        } else if (path.equals("/api/v1/app/version")) {
            String q = "&" + ex.getRequestURI().getQuery(), code = q.replaceAll(".*&current_code=(\\d+).*", "$1");
            Properties p = new Properties();
            Path props = folder.resolve("update.properties"), file = null;
            if (Files.isRegularFile(props)) {
                try (Reader r = Files.newBufferedReader(props, StandardCharsets.UTF_8)) {
                    p.load(r);
                }
                file = folder.resolve(p.getProperty("file", "?"));
            }
            // Optional keys sha256 and download_url announce other values than the served file's.
            boolean has = file != null && Files.isRegularFile(file);
            String sha = has ? HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) : "";
            String json = "{\"version_code\":" + (has ? Integer.parseInt(p.getProperty("version_code", "0").trim()) : code.matches("\\d+") ? code : "0")
                    + ",\"version_name\":" + str(has ? p.getProperty("version_name", "") : "")
                    + ",\"download_url\":" + str(has ? p.getProperty("download_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + file.getFileName()) : "")
                    + ",\"sha256\":" + str(has ? p.getProperty("sha256", sha) : "")
                    + ",\"changelog\":" + str(has ? p.getProperty("changelog", "") : "")
                    + ",\"force_update\":" + (has && Boolean.parseBoolean(p.getProperty("force_update", "").trim())) + "}";
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else if (!path.startsWith("/files/") || name.isEmpty() || name.matches(".*([/\\\\]|\\.\\.).*")
                || !Files.isRegularFile(folder.resolve(name))) {
            send(ex, 404, null, new byte[0]);
        } else if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))
                && ex.getRequestHeaders().getOrDefault("Cookie", List.of()).stream()
                        .flatMap(c -> List.of(c.split(";")).stream()).noneMatch(c -> c.trim().equals("session=" + token))) {
            send(ex, 401, null, new byte[0]);
        } else {
            String type = Files.probeContentType(folder.resolve(name));
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
            send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(folder.resolve(name)));
        }
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
