/*
 * Sends a score from the form through a local HTTP proxy set by system properties, so the game's
 * request lands on a local server or on a closed port, and checks the message shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScoreSendTest {
  private String sendFromForm(final RaceCanvas canvas, int proxyPort) throws Exception {
    // The game's request reaches this proxy with an absolute URL, which is why the server records
    // the full http URL.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + proxyPort);
    canvas.levelIndex = 1;
    canvas.score = 4300;
    canvas.enterScene(31);
    // Waits for the form to be on screen before filling it.
    while (canvas.display.getCurrent() != canvas.scoreForm) {
      Thread.sleep(20);
    }
    canvas.nameField.setString("Bob");
    canvas.contactField.setString("5551234");
    // The emulator calls commandAction on its event thread, ahead of the screen change it asks for.
    canvas.display.callSerially(() -> canvas.commandAction(canvas.sendCommand, canvas.scoreForm));
    // The sending panel passes through scene 20 too; only the reply's message leads on to 35.
    long end = System.currentTimeMillis() + 10000;
    // Waits up to 10 s for the reply's message: scene 20 with soft key action 0 set to 35.
    while ((canvas.getSceneState() != 20 || canvas.softKeyActions[0] != 35) && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals(20, canvas.getSceneState());
    assertEquals(35, canvas.softKeyActions[0]);
    return canvas.textLines[0];
  }

  @Test
  public void sendCommandReachesTheServerAndSaysSent() throws Exception {
    GameMidlet midlet = GameHarness.start();
    final List<String> requests = new ArrayList<String>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().toString());
      byte[] body = "OK".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      assertEquals(midlet.getText(170), sendFromForm(midlet.canvas, server.getAddress().getPort()));
    } finally {
      server.stop(0);
    }
    assertEquals(1, requests.size());
    // A single query parameter, p, carries the whole score.
    assertTrue(requests.get(0), requests.get(0).matches("http://highscores.example/hsc/s\\?p=[^&]+"));
    assertEquals("Bob", midlet.playerName);
    // Sending also stores the score in track 1's table.
    assertEquals(4300, midlet.scoreValues[1][0]);
  }

  @Test
  public void sendWithNothingListeningSaysItFailed() throws Exception {
    GameMidlet midlet = GameHarness.start();
    int closedPort;
    // Binds a free port and closes it again, so nothing listens there and the connection fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    assertEquals(midlet.getText(180), sendFromForm(midlet.canvas, closedPort));
  }
}
