/*
 * Runs FreeMemServer's main on a background thread, then connects as a client and checks that the
 * reply is exactly two lines, total memory then free memory, with free no larger than total.
 * readReport retries the connection until the server listens, so no fixed start-up delay is
 * needed.
 */
package part2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class FreeMemServerTest {

  @Test
  void clientGetsTotalAndFreeMemory() throws Exception {
    Thread server = new Thread(() -> {
      try {
        FreeMemServer.main(new String[0]);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    // A daemon thread does not keep the JVM alive after the test, whether or not main returns.
    server.setDaemon(true);
    server.start();

    List<String> lines = readReport();
    assertEquals(2, lines.size(), lines.toString());
    Matcher total = Pattern.compile("Total memory = (\\d+)").matcher(lines.get(0));
    Matcher free = Pattern.compile("Free memory = (\\d+)").matcher(lines.get(1));
    assertTrue(total.matches(), lines.get(0));
    assertTrue(free.matches(), lines.get(1));
    assertTrue(Long.parseLong(free.group(1)) <= Long.parseLong(total.group(1)));
  }

  // Connects on port 4444 as a client would, retrying while the server is still starting.
  private static List<String> readReport() throws Exception {
    for (int attempt = 1; ; attempt++) {
      try (Socket socket = new Socket("localhost", 4444)) {
        // The timeout makes a silent server fail the test instead of hanging it, since lines()
        // reads until the server closes the connection.
        socket.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream())).lines().toList();
      } catch (ConnectException e) {
        // 100 attempts 100 ms apart give the server about ten seconds to start listening before
        // the last ConnectException is rethrown.
        if (attempt == 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }
}
