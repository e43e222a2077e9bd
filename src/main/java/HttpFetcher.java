/*
 * Runs one HTTP GET on its own thread and reports the outcome to the RaceCanvas it was given. run
 * waits while the static busy flag is set, then asks the canvas for the URL, calls fetch and
 * passes the canvas's verdict on the reply to showSaveMessage. fetch raises busy on entry and its
 * finally block lowers it, so fetchers on separate threads take turns.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This thread handles an HTTP fetch.
 *
 */
public class HttpFetcher extends Thread {
  static boolean busy;

  String url = "";
  RaceCanvas callback = null;

  public HttpFetcher(RaceCanvas callback) {
    this.callback = callback;
  }

  public void run() {
    int tries = 0;
    // Polls every 2 seconds up to 60 times; if busy is still set after that, run ends with no
    // fetch and no callback.
    while (busy && tries < 60) { // wait till free
      try {
        Thread.sleep(2000L);
        tries++;
      } catch (Exception ignore) {
      }
    }
    if (!busy) {
      this.url = this.callback.buildUrl();
      this.callback.showSaveMessage(this.callback.isOkResponse(this.fetch()));
    }
  }

  String fetch()
  {
    String res = null;
    busy = true;
    HttpConnection connection = null;
    DataInputStream input = null;
    try {
      connection = (HttpConnection)Connector.open(this.url);
      connection.setRequestMethod("GET");

      Thread.yield();
      int rc = 0;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

          try {
        input = new DataInputStream(connection.openInputStream());
        int ch;
        while ( (ch = input.read()) != -1) {
          bos.write(ch);
        }
      } catch (IOException ioe) {
        // Only a read failure whose message starts with "HTTP-Version" becomes the reply "-6"; any
        // other read failure leaves rc 0, so the bytes read so far are returned trimmed.
        if (ioe.getMessage() != null && ioe.getMessage().startsWith("HTTP-Version")) {
          rc = -6;
        }
      }

      if (rc != 0) {
        res = "" + rc;
      } else {
        res = bos.toString().trim();
      }

      input.close();
      input = null;

      try { bos.close(); } catch (Exception ignore) { }

      connection.close();
      connection = null;
    } catch (Exception e) {
        System.out.println("sendHttp() err :" + e);
    } finally {  // safeguard!
      if (input != null) try { input.close(); } catch (Exception ignore) { }
      if (connection != null) try { connection.close(); } catch (Exception ignore) { }
      busy = false;
    }
    return res;
  }
}
