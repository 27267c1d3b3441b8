// Stand-in for the SpiGet REST API (its /v2/resources/ part): an HTTP server on 127.0.0.1 that serves
// the resources, authors, reviews, versions and updates of a JSON data file, as the plug-in asks for them.
// Usage: SpigetServer <port, 0 for a free one> <data file>; it prints the base address for spiget.api.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SpigetServer implements HttpHandler {

    private static final Pattern SIZE = Pattern.compile("(?:^|&)size=(\\d+)");

    private final JsonObject data;
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public SpigetServer(int port, File dataFile) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base address, for the plug-in's spiget.api setting. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** How many requests have been answered. */
    public int getRequests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        JsonObject resource = find("resources", path[0]);
        JsonElement answer = null;
        if (resource != null && path.length == 1) {
            answer = resource;
        } else if (resource != null && path.length == 2 && path[1].equals("author")) {
            answer = find("authors", resource.getAsJsonObject("author").get("id").getAsString());
        } else if (resource != null && path.length == 2 && Arrays.asList("reviews", "versions", "updates").contains(path[1])) {
            String query = exchange.getRequestURI().getQuery();
            Matcher size = SIZE.matcher(query == null ? "" : query);
            // Only size is read from the query, and page and sort are ignored, unlike the SpiGet
            // API, which supports both. Entries therefore come in file order, up to size of them.
            int most = size.find() ? Integer.parseInt(size.group(1)) : 10;
            JsonArray list = new JsonArray();
            for (JsonElement entry : data.getAsJsonArray(path[1])) {
                if (list.size() < most && entry.getAsJsonObject().get("resource").getAsString().equals(path[0])) {
                    list.add(entry);
                }
            }
            answer = list;
        }
        int status = 200;
        if (answer == null) {
            status = 404;
            answer = new JsonObject();
            answer.getAsJsonObject().addProperty("error", "resource not found");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject find(String list, String id) {
        for (JsonElement entry : data.getAsJsonArray(list)) {
            if (entry.getAsJsonObject().get("id").getAsString().equals(id)) {
                return entry.getAsJsonObject();
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new SpigetServer(Integer.parseInt(args[0]), new File(args[1])).getAddress());
    }
}
