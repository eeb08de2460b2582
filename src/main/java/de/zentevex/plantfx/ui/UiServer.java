/*
 * Serves the browser UI of one workspace on the JDK's HttpServer: the page at /, the live
 * Server-Sent-Events stream at /api/live (LiveStream), and every other path under /api/ through
 * Api. Every request must carry the token of the printed URL as its query parameter t; anything
 * else is refused with 403. start also starts the live ticker and a WorkspaceWatch on the
 * workspace folder, whose changes mark a changed running environment in the Session and reach the
 * page as a workspace frame on the live stream. close stops all of it; it may be called twice.
 */
package de.zentevex.plantfx.ui;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.zentevex.plantfx.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The UI's HTTP server: one page, the REST API and the live stream, all behind one random token.
 */
public final class UiServer implements AutoCloseable {

  /** The path of the live event stream; {@code live/watch} and {@code live/rows} sit beside it. */
  static final String LIVE = "/api/live";

  /** The page, a resource beside this class. */
  private static final String PAGE = "index.html";

  private static final SecureRandom RANDOM = new SecureRandom();

  private final HttpServer http;
  private final ExecutorService handlers;
  private final Api api;
  private final LiveStream live;
  private final WorkspaceWatch watch;
  private final String token = newToken();
  private final byte[] page;
  private final AtomicBoolean closed = new AtomicBoolean();

  private UiServer(HttpServer http, Workspace ws, Session session) throws IOException {
    this.http = http;
    try (InputStream in = UiServer.class.getResourceAsStream(PAGE)) {
      if (in == null) {
        throw new IOException("the page " + PAGE + " is missing from the build");
      }
      this.page = in.readAllBytes();
    }
    this.api = new Api(ws, session);
    this.live = api.live();
    // Files changed by hand: a changed running environment is marked, and the page reloads its
    // list on the frame.
    this.watch = new WorkspaceWatch(ws.dir(), change -> {
      for (String name : change.changed()) {
        session.markChanged(name);
      }
      live.publish("workspace", change);
    });
    // A request can wait long (a stop, a broker test), so each one gets a thread of its own.
    this.handlers = Executors.newVirtualThreadPerTaskExecutor();
    http.setExecutor(handlers);
    http.createContext("/", this::handle);
  }

  /**
   * Serves {@code ws} on {@code bind:port}: a {@code null} bind listens on 127.0.0.1, port 0 takes
   * a free one.
   */
  public static UiServer start(Workspace ws, Session session, String bind, int port)
      throws IOException {
    HttpServer http = HttpServer.create(
        new InetSocketAddress(bind == null ? "127.0.0.1" : bind, port), 0);
    UiServer server;
    try {
      server = new UiServer(http, ws, session);
    } catch (IOException | RuntimeException e) {
      http.stop(0);
      throw e;
    }
    try {
      server.live.start();
      server.watch.start();
      http.start();
    } catch (RuntimeException e) {
      server.close();
      throw e;
    }
    return server;
  }

  /** The port listened on. */
  public int port() {
    return http.getAddress().getPort();
  }

  /** The token every request must carry as {@code ?t=}. */
  public String token() {
    return token;
  }

  /** Stops the watch, the live stream, the server and what the API started. */
  @Override
  public void close() {
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    watch.close();
    live.close();
    http.stop(0);
    handlers.shutdown();
    api.close();
  }

  /** The host as it goes into a URL: an IPv6 address in brackets. */
  public static String urlHost(String bind) {
    return bind.contains(":") && !bind.startsWith("[") ? "[" + bind + "]" : bind;
  }

  /** A fresh random token: 32 random bytes, URL-safe Base64 (43 characters). */
  public static String newToken() {
    byte[] b = new byte[32];
    RANDOM.nextBytes(b);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      if (!MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), Api.query(
          ex.getRequestURI().getRawQuery()).getOrDefault("t", "").getBytes(StandardCharsets.UTF_8))) {
        Api.send(ex, 403, Map.of("error", "forbidden: open the URL with the token that plantfx ui printed"));
        return;
      }
      String path = ex.getRequestURI().getRawPath();
      boolean get = ex.getRequestMethod().equals("GET");
      if (path.equals(LIVE)) {
        if (get) {
          live.add(ex);
        } else {
          Api.send(ex, 405, Map.of("error", "method not allowed"));
        }
      } else if (path.startsWith("/api/")) {
        api.handle(ex);
      } else if (!path.equals("/")) {
        Api.send(ex, 404, Map.of("error", "not found"));
      } else if (!get) {
        Api.send(ex, 405, Map.of("error", "method not allowed"));
      } else {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, page.length);
        try (OutputStream os = ex.getResponseBody()) {
          os.write(page);
        }
      }
    } catch (RuntimeException e) {
      // What Api does not turn into a status: a 500 when nothing was sent yet.
      Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "UI request failed", e);
      if (ex.getResponseCode() < 0) {
        Api.send(ex, 500, Map.of("error", "internal error"));
      } else {
        ex.close();
      }
    }
  }
}
