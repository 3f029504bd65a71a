// Backend stand-in (not the vendor's server): HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80 for every host the app names.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
  private static final List<String> LOG = new ArrayList<>();
  private static boolean started;

  private Server() {
  }

  public static synchronized void start() {
    if (started) return;
    try {
      char[] password = "changeit".toCharArray();
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "stubs/server/backend.p12"))) {
        keys.load(in, password);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, password);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
      });
      InetAddress loopback = InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1"));
      HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(ssl));
      HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
      for (HttpServer s : new HttpServer[] {https, http}) {
        s.createContext("/", Server::exchange);
        s.setExecutor(pool);
        s.start();
      }
    } catch (Exception e) {
      throw new IllegalStateException("Backend stand-in could not start", e);
    }
    started = true;
    String a = System.getProperty("backend.address", "127.0.0.1");
    log("listening on https://" + a + ":443 and http://" + a + ":80");
  }

  public static void main(String[] a) throws InterruptedException {
    start();
    new CountDownLatch(1).await();
  }

  public static synchronized void log(String line) {
    LOG.add(line);
    System.out.println("[backend] " + line);
  }

  public static synchronized List<String> logLines() {
    return new ArrayList<>(LOG);
  }

  private static void exchange(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
    String path = ex.getRequestURI().getPath();
    Map<String, String> query = form(ex.getRequestURI().getRawQuery());
    Map<String, String> headers = new LinkedHashMap<>();
    ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
    String body;
    try (InputStream in = ex.getRequestBody()) {
      body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    Reply reply;
    try {
      reply = Rest.handle(method, host, path, query, headers, body);
      if (reply == null) reply = own(method, host, path, query, headers, body);
      if (reply == null) reply = Reply.text(404, "text/plain; charset=utf-8", "Not found: " + path);
    } catch (Exception e) {
      log("error on " + method + " " + host + path + ": " + e);
      reply = Reply.text(500, "text/plain; charset=utf-8", String.valueOf(e));
    }
    log(method + " " + host + path + " -> " + reply.status);
    if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
    boolean empty = reply.body == null || reply.body.length == 0 || reply.status == 204 || "HEAD".equals(method);
    ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
    if (!empty) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(reply.body);
      }
    }
    ex.close();
  }

  private static Reply own(String method, String host, String path, Map<String, String> query,
      Map<String, String> headers, String body) throws IOException {
    if ("POST".equals(method) && (path.endsWith(".asmx") || path.endsWith(".svc"))) return Soap.handle(body);
    if (host.equals("auth.service.example")) return Auth0.handle(method, path, headers, body);
    if ("GET".equals(method) && path.endsWith("/data.txt")) {
      Path db = Path.of(System.getProperty("backend.db", "target/generated-res/raw/data"));
      return new Reply(200, "application/octet-stream", Files.readAllBytes(db));
    }
    if (path.matches(".*\\.(png|jpg|gif)")) return Pages.image(path.substring(path.lastIndexOf('/') + 1));
    return Pages.page(method, path, query, headers, body);
  }

  static Map<String, String> form(String raw) {
    Map<String, String> map = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) return map;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return map;
  }
}
