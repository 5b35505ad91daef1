package reinforce;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Talks to the real server on port 80; it serves the working directory, which is the project's
 * root under Maven.
 */
class MyHttpServerTest {

	@BeforeAll
	static void startServer() {
		Thread server = new Thread(() -> MyHttpServer.main(new String[0]));
		server.setDaemon(true);
		server.start();
	}

	@Test
	void getServesFileWithLineFeedEndings() throws Exception {
		Files.createDirectories(Path.of("target"));
		// Written in the platform charset that the server reads and writes with.
		Files.write(Path.of("target", "served.txt"), "first line\r\nsecond line \u00e9".getBytes());

		String reply = request("GET /target/served.txt HTTP/1.1");
		String body = reply.substring(reply.indexOf("\n\n") + 2);

		assertTrue(reply.startsWith("HTTP/1.1 200 OK\n"), reply);
		// The reply is read one character a byte, so the body's length is its byte count.
		assertTrue(reply.contains("\nContent-Length: " + body.length() + "\n"), reply);
		assertEquals(new String("first line\nsecond line \u00e9\n".getBytes(), US_ASCII), body);
	}

	@Test
	void missingFileAndDotDotPathGetNotFound() throws Exception {
		assertEquals("HTTP/1.1 404 Not Found\n\n", request("GET /target/no-such-file.txt HTTP/1.1"));

		assertTrue(Files.exists(Path.of("target/../pom.xml")));
		assertEquals("HTTP/1.1 404 Not Found\n\n", request("GET /target/../pom.xml HTTP/1.1"));
	}

	@Test
	void serverGoesOnAfterBadRequestsAndDroppedClient() throws Exception {
		assertEquals("HTTP/1.1 400 Bad Request\n\n", request("POST /pom.xml HTTP/1.1"));
		assertEquals("HTTP/1.1 400 Bad Request\n\n", request("GET /pom.xml"));

		// A client that resets the connection while a reply longer than the writer's buffer is sent.
		Files.createDirectories(Path.of("target"));
		Files.writeString(Path.of("target", "large.txt"), "x".repeat(20000));
		try (Socket socket = new Socket("localhost", 80)) {
			socket.getOutputStream().write("GET /target/large.txt HTTP/1.1\r\n\r\n".getBytes(US_ASCII));
			socket.setSoLinger(true, 0);
		}

		assertTrue(request("GET /pom.xml HTTP/1.1").startsWith("HTTP/1.1 200 OK\n"));
	}

	/**
	 * Sends the request line, a header line and a blank line, as a client would, and returns the
	 * whole reply. Retries while the server is still starting.
	 */
	private static String request(String requestLine) throws Exception {
		for (int attempt = 1; ; attempt++) {
			try (Socket socket = new Socket("localhost", 80)) {
				socket.setSoTimeout(10000);
				OutputStream out = socket.getOutputStream();
				out.write((requestLine + "\r\nHost: localhost\r\n\r\n").getBytes(US_ASCII));
				out.flush();
				return new String(socket.getInputStream().readAllBytes(), US_ASCII);
			} catch (ConnectException e) {
				if (attempt == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
