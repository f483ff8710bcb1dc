package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server on this machine (127.0.0.1, a free port) that the stand-ins for the app's
 * servers are built on: the back end, the sign-in server, the agent's collector, the dash-cam and
 * the recognition service each install their paths as routes. It keeps every request it got.
 */
public class StubServer {
    /** Answers one request: a String (sent as JSON text) or a byte[] (sent as a file). */
    public interface Route {
        Object answer(Request request) throws Exception;
    }

    /** One request as it arrived: form and query parameters are decoded into params. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = body;
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            decode(exchange.getRequestURI().getRawQuery());
            String type = headers.get("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decode(bodyText());
            }
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String param(String name) {
            return params.get(name);
        }

        private void decode(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    params.put(key, value);
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<Request>();
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private final HttpServer server;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public StubServer route(String path, Route route) {
        routes.put(path, route);
        return this;
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's address, e.g. http://127.0.0.1:41234 (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests received on one path, oldest first. */
    public List<Request> receivedOn(String path) {
        List<Request> found = new CopyOnWriteArrayList<Request>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange, readAll(exchange.getRequestBody()));
        received.add(request);
        Route route = routes.get(request.path);
        int status = 200;
        Object answer;
        if (route == null) {
            status = 404;
            answer = "{\"success\":false,\"msg\":\"no such path\"}";
        } else {
            try {
                answer = route.answer(request);
            } catch (Exception e) {
                status = 500;
                answer = "{\"success\":false,\"msg\":\"" + e.getMessage() + "\"}";
            }
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[]
                ? "application/octet-stream" : "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
