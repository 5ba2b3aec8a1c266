/*
 * Stand-in for the servers the app talks to, none of which can be reached here. One HTTP server on a
 * free port of 127.0.0.1, started in-process by the tests and by the start:
 * - the config host (https://apps.config.example/): static files from a folder, stubs/server/www
 *   unless a test gives its own; 404 for anything else;
 * - Amazon SNS's query API (POST /): CreatePlatformEndpoint, SetEndpointAttributes and Subscribe,
 *   kept in memory, answered with the XML the AWS SDK parses;
 * - Instagram's oEmbed (GET /oembed/?url=...): a thumbnail_url computed from the post URL.
 * Starting it routes every https:// URL of this JVM to it (same path and query): the setting that
 * points the app at this machine.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final File DEFAULT_ROOT = new File("stubs/server/www");
    /** SNS endpoints by ARN, each with its attributes (Token, Enabled, CustomUserData). */
    public static final Map<String, Map<String, String>> endpoints = new ConcurrentHashMap<>();
    /** SNS subscriptions by ARN: {TopicArn, Protocol, Endpoint}. */
    public static final Map<String, String[]> subscriptions = new ConcurrentHashMap<>();
    /** Every request served, as "METHOD path?query". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static volatile File root = DEFAULT_ROOT;
    private static int port;

    private StandInServer() {}

    /** Starts the server once per JVM and routes https:// to it; returns its port. */
    public static synchronized int start() throws IOException {
        if (port != 0) return port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection(Proxy.NO_PROXY);
            }
        });
        return port;
    }

    /** Serves static files from this folder from now on. */
    public static void serve(File folder) {
        root = folder;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            // Real SNS rejects requests that carry no valid AWS signature; this stub checks no
            // signature or Authorization header and treats every POST, to any path, as an SNS
            // query call.
            if ("POST".equals(exchange.getRequestMethod())) {
                sns(exchange, parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.startsWith("/oembed")) {
                String post = query == null ? null : parse(query).get("url");
                if (post == null) {
                    reply(exchange, 400, "text/plain", "url missing");
                } else {
                    String base = post.endsWith("/") ? post : post + "/";
                    // An oEmbed response must at least give type and version; this stub returns
                    // only thumbnail_url, made by appending media/?size=m to the post URL without
                    // looking the post up.
                    reply(exchange, 200, "application/json", "{\"thumbnail_url\":\"" + base + "media/?size=m\"}");
                }
            } else {
                File file = new File(root, path);
                if (file.isFile() && !path.contains("..")) {
                    reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, "text/plain", "not found");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void sns(HttpExchange exchange, Map<String, String> p) throws IOException {
        String action = String.valueOf(p.get("Action"));
        Map<String, String> attributes = new HashMap<>();
        for (int i = 1; p.containsKey("Attributes.entry." + i + ".key"); i++) {
            attributes.put(p.get("Attributes.entry." + i + ".key"), p.get("Attributes.entry." + i + ".value"));
        }
        if (action.equals("CreatePlatformEndpoint")) {
            String app = p.get("PlatformApplicationArn"), token = p.get("Token");
            if (app == null || !app.contains(":app/") || token == null) {
                snsError(exchange, 400, "InvalidParameter", "Invalid parameter: PlatformApplicationArn or Token");
                return;
            }
            if (p.containsKey("CustomUserData")) attributes.put("CustomUserData", p.get("CustomUserData"));
            String prefix = app.replace(":app/", ":endpoint/") + "/";
            for (Map.Entry<String, Map<String, String>> endpoint : endpoints.entrySet()) {
                if (endpoint.getKey().startsWith(prefix) && token.equals(endpoint.getValue().get("Token"))) {
                    Map<String, String> existing = new HashMap<>(endpoint.getValue());
                    existing.remove("Token");
                    existing.remove("Enabled");
                    if (!existing.equals(attributes)) {
                        snsError(exchange, 400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint "
                                + endpoint.getKey() + " already exists with the same token, but different attributes.");
                        return;
                    }
                    snsResult(exchange, "CreatePlatformEndpoint", "<EndpointArn>" + endpoint.getKey() + "</EndpointArn>");
                    return;
                }
            }
            String arn = prefix + UUID.randomUUID();
            attributes.put("Token", token);
            attributes.put("Enabled", "true");
            endpoints.put(arn, new ConcurrentHashMap<>(attributes));
            snsResult(exchange, "CreatePlatformEndpoint", "<EndpointArn>" + arn + "</EndpointArn>");
        } else if (action.equals("SetEndpointAttributes")) {
            Map<String, String> endpoint = endpoints.get(String.valueOf(p.get("EndpointArn")));
            if (endpoint == null) {
                snsError(exchange, 404, "NotFound", "Endpoint does not exist");
                return;
            }
            endpoint.putAll(attributes);
            // Real SNS answers SetEndpointAttributes with a SetEndpointAttributesResponse XML body
            // holding a RequestId; this stub sends status 200 with an empty body.
            exchange.sendResponseHeaders(200, -1);
        } else if (action.equals("Subscribe")) {
            String topic = p.get("TopicArn"), protocol = p.get("Protocol"), endpoint = p.get("Endpoint");
            if (topic == null || !topic.startsWith("arn:aws:sns:") || protocol == null || endpoint == null) {
                snsError(exchange, 400, "InvalidParameter", "Invalid parameter: TopicArn, Protocol or Endpoint");
                return;
            }
            String arn = null;
            for (Map.Entry<String, String[]> s : subscriptions.entrySet()) {
                if (s.getValue()[0].equals(topic) && s.getValue()[2].equals(endpoint)) arn = s.getKey();
            }
            // By default real SNS gives "pending confirmation" instead of an ARN for protocols
            // that need confirming, such as http, https and email; this stub returns the ARN at
            // once for every protocol.
            if (arn == null) {
                arn = topic + ":" + UUID.randomUUID();
                subscriptions.put(arn, new String[]{topic, protocol, endpoint});
            }
            snsResult(exchange, "Subscribe", "<SubscriptionArn>" + arn + "</SubscriptionArn>");
        } else {
            snsError(exchange, 400, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
        }
    }

    private static void snsResult(HttpExchange exchange, String action, String body) throws IOException {
        reply(exchange, 200, "text/xml", "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><"
                + action + "Result>" + body + "</" + action + "Result><ResponseMetadata><RequestId>" + UUID.randomUUID()
                + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    private static void snsError(HttpExchange exchange, int status, String code, String message) throws IOException {
        reply(exchange, status, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
                + message + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
