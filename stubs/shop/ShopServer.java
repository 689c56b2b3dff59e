// Stand-in for the shop's catalogue feed: GET /products.json?page=N serves the products of a JSON
// Lines file (one product object a line) in pages of PAGE_SIZE, with an ETag derived from the page
// and 304 for a matching If-None-Match. The file is read on each request, so edits show at once.
// Run: java stubs/shop/ShopServer.java PORT FILE
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public final class ShopServer {
    public static final int PAGE_SIZE = 2;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Shop feed on http://127.0.0.1:" + args[0] + "/products.json");
    }

    /** Starts the feed on 127.0.0.1; port 0 takes a free one (see getAddress). */
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/products.json", exchange -> {
            try {
                serve(exchange, file);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, Path file) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int page;
        try {
            page = Integer.parseInt(query.substring(query.indexOf("page=") + 5));
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        List<String> products;
        try {
            products = Files.readAllLines(file, StandardCharsets.UTF_8).stream().filter(line -> !line.isBlank()).collect(Collectors.toList());
        } catch (IOException e) {
            exchange.sendResponseHeaders(500, -1);
            return;
        }
        int from = Math.min(Math.max(page - 1, 0) * PAGE_SIZE, products.size());
        String body = "{\"products\":[" + String.join(",", products.subList(from, Math.min(from + PAGE_SIZE, products.size()))) + "]}";
        String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
