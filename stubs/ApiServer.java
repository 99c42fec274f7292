// Stand-in for the logging API server, which can't be had here: a small HTTP server on loopback
// that gives each new session the next id and keeps and prints each log batch and issue it gets,
// with the app key it came with. Start it with `java stubs/ApiServer.java [port]` or from Java code.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ApiServer {
  /** Each log batch and issue received: { path, app key, JSON body }. */
  public final List<String[]> received = Collections.synchronizedList(new ArrayList<>());
  private final HttpServer server;
  private long lastSessionId;

  public ApiServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://localhost:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    final String appKey = exchange.getRequestHeaders().getFirst("X-App-Key");
    final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    int status = 200;
    String answer = "{}";
    if (!"POST".equals(exchange.getRequestMethod()) || appKey == null || !body.startsWith("{") || !body.endsWith("}")) {
      status = 400;
    } else if (path.equals("/session")) {
      answer = "{\"id\":" + ++lastSessionId + "}";
    } else if (path.equals("/logs") || path.equals("/issue")) {
      received.add(new String[] {path, appKey, body});
      System.out.println("received " + path + " for app " + appKey + ": " + body);
    } else {
      status = 404;
    }
    final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    final ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("API stand-in listening on " + server.url());
  }
}
