// Stand-in for the game's high-score server, which is not rebuilt here. A single-file program:
//   java stubs/HighScoreServer.java [port]
// It listens on 127.0.0.1 (port 8088 by default), prints each request it gets, and answers OK to
// a GET of /hsc/s that carries a non-empty p, and ERROR to anything else. The game reaches it as
// its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port), so the request names the
// game's own host.

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

public class HighScoreServer {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      URI uri = exchange.getRequestURI();
      System.out.println(exchange.getRequestMethod() + " " + uri);
      String query = uri.getRawQuery();
      boolean ok = exchange.getRequestMethod().equals("GET") && "/hsc/s".equals(uri.getPath())
          && query != null && ("&" + query).matches(".*&p=[^&]+.*");
      byte[] body = (ok ? "OK" : "ERROR").getBytes("UTF-8");
      exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("High-score server stand-in on 127.0.0.1:" + port);
  }
}
