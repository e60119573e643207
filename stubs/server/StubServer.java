package server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the web servers that the two programs talk to, on this machine only. It serves the
 * files of one folder over HTTP: GET gives a file (from a "Range: bytes=N-" on) or a folder's
 * names (folders end in "/"), GET ?op=info gives "size modified free total", and POST
 * ?op=write|mkdir|delete|rename|copy|move[&to=...] changes them. A path ending in /rawsearch
 * answers the reader's web search with the lines of the folder's .txt files that hold the query's
 * "string". The programs reach it through the http.proxyHost/http.proxyPort settings or by its
 * address. Run: java stubs/server/StubServer.java FOLDER PORT
 */
public class StubServer {
    public static HttpServer start(Path root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(root, exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]).toAbsolutePath(), Integer.parseInt(args[1]));
    }

    private static void handle(Path root, HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Path file = root.resolve(uri.getPath().substring(1));
        String op = query.getOrDefault("op", "");
        int status = 200;
        byte[] body = new byte[0];
        try {
            if (uri.getPath().endsWith("/rawsearch")) {
                body = search(root, query.get("string").toLowerCase()).getBytes("UTF-8");
            } else if (exchange.getRequestMethod().equals("POST")) {
                change(root, file, op, query.get("to"), exchange.getRequestBody());
            } else if (op.equals("info")) {
                long size;
                try (Stream<Path> all = Files.walk(file)) {
                    size = all.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
                }
                body = (size + " " + Files.getLastModifiedTime(file).toMillis() + " "
                        + file.toFile().getUsableSpace() + " " + file.toFile().getTotalSpace()).getBytes();
            } else if (Files.isDirectory(file)) {
                try (Stream<Path> list = Files.list(file)) {
                    body = list.map(p -> p.getFileName() + (Files.isDirectory(p) ? "/" : "") + "\n")
                            .sorted().collect(Collectors.joining()).getBytes("UTF-8");
                }
            } else {
                body = Files.readAllBytes(file);
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null) {
                    // Only the open form "bytes=N-" is served: every non-digit is dropped and the
                    // file is sent from N to its end, unlike a general HTTP server, which also
                    // honours an end byte as in "bytes=N-M".
                    int from = Integer.parseInt(range.replaceAll("\\D", ""));
                    exchange.getResponseHeaders().add("Content-Range",
                            "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    body = Arrays.copyOfRange(body, from, body.length);
                    status = 206;
                }
            }
        } catch (Exception e) {
            status = 404;
            body = e.toString().getBytes();
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String search(Path root, String text) throws IOException {
        StringBuilder found = new StringBuilder();
        try (Stream<Path> all = Files.walk(root)) {
            for (Path p : (Iterable<Path>) all.filter(p -> p.toString().endsWith(".txt"))::iterator) {
                for (String line : Files.readAllLines(p)) {
                    if (line.toLowerCase().contains(text)) {
                        found.append(line).append('\n');
                    }
                }
            }
        }
        return found.toString();
    }

    private static void change(Path root, Path file, String op, String to, InputStream data) throws IOException {
        if (op.equals("write")) {
            Files.copy(data, file, StandardCopyOption.REPLACE_EXISTING);
        } else if (op.equals("mkdir")) {
            Files.createDirectory(file);
        } else if (op.equals("delete")) {
            Files.delete(file);
        } else if (op.equals("rename")) {
            Files.move(file, file.resolveSibling(to));
        } else if (op.equals("copy")) {
            Files.copy(file, root.resolve(to.substring(1)));
        } else if (op.equals("move")) {
            Files.move(file, root.resolve(to.substring(1)));
        } else {
            throw new IOException("unknown op " + op);
        }
    }
}
