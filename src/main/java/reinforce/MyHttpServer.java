/*
 * Serves files from the working directory over HTTP on port 80, handling one connection at a time.
 * The constructor runs the whole loop. waitForRequest accepts a client and opens its streams, and
 * getHttpMethod parses the request line into shared fields. processRequestURL then reads the file
 * those fields name, and a send method writes the reply to the shared writer before the loop
 * closes the connection. The fields hold only the current client's state, so these calls must run
 * in that order.
 */
package reinforce;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * MyHttpServer
 * 
 * A minimal HTTP server that answers GET requests with the contents of
 * files below the working directory.
 */

public class MyHttpServer {

	private ServerSocket aServer;

	/**
	 * Connection of the current client, replaced on every accept.
	 */
	private Socket aSocket;

	private BufferedReader reader;

	private BufferedWriter writer;

	// the HTTP request method
	private String httpMethod;

	// the URL user requested
	private String requestedURL;

	// the version of HTTP used in the requests
	private String httpVersion;

	public MyHttpServer() {
		System.out.println("MyHttpServer starting...");

		try {
			// the port that the server is listening
			aServer = new ServerSocket(80);
			// handle requests one after another
			// listen
			while (true) {
				// Clearing these lets the finally block close only what the current iteration
				// managed to open.
				aSocket = null;
				reader = null;
				writer = null;

				System.out.println("Waiting for request");
				waitForRequest();

				try {
					getHttpMethod();

					// An empty or malformed request line leaves httpMethod empty, so it also ends up
					// here and gets the 400 reply.
					if (!httpMethod.equalsIgnoreCase("GET")) {
						sendBadRequest();
					} else {

						String fileContents = processRequestURL();
						// null covers a missing file, a read error and a URL containing two dots
						// alike, and all of them get a 404.
						if (fileContents == null) {
							sendNotFound();
						} else {
							sendOK(fileContents);
						}
					}
				} catch (IOException e) {
					// A client that drops the connection ends only its own request; the loop goes on.
					System.out.println(e.getMessage());
				}
				
				//after processing this request, close the connection
				// Close the connection (only after body has been completely sent)
				try {
					System.out.println("Closing connection");
					// Closing the writer flushes the buffered reply, which must happen before the
					// socket closes.
					writer.close();
					reader.close();
					aSocket.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			} // end while
		} catch (IOException e) {
			// An IOException from accepting a client leaves the loop, so it stops the whole
			// server.
			System.out.println(e.getMessage());
		} finally {

			try {
				System.out.println("Closing connection");
				if (reader != null)
					reader.close();
				if (writer != null)
					writer.close();
				if (aSocket != null)
					aSocket.close();
				if (aServer != null)
					aServer.close();
			} catch (IOException ex) {
				// ignore
			}
		}
	}

	// wait for a client and set up the reader and writer for it
	private void waitForRequest() throws IOException {

		// block until a client connects; the new connection is stored
		// in aSocket
		aSocket = aServer.accept();

		System.out.println("Received a request");
		// response - output
		writer = new BufferedWriter(new OutputStreamWriter(aSocket
				.getOutputStream()));
		// request - input
		reader = new BufferedReader(new InputStreamReader(aSocket
				.getInputStream()));
	}

	private void getHttpMethod() throws IOException {
		String methodLine = reader.readLine();
		// The line after the request line is read and discarded, and further header lines are
		// never read.
		reader.readLine();

		// extract httpMethod, requestedURL and HTTP version
		// Space-delimited
		// httpMethod requestedURL httpVersion
		// e.g., GET /html/index.html HTTP/1.1
		if (methodLine == null) {
			// A client that closes without sending anything yields null. Turning that into an
			// empty string makes it fail the token count below instead of throwing.
			methodLine = "";
		}
		StringTokenizer tokenizer = new StringTokenizer(methodLine);
		// At least three tokens are needed. A line such as GET / sets all three fields empty, and
		// tokens after the third are ignored.
		if (tokenizer.countTokens() < 3) {
			// not a complete request line; answered as a bad request
			httpMethod = "";
			requestedURL = "";
			httpVersion = "";
			System.out.println("Malformed request line");
			return;
		}
		httpMethod = tokenizer.nextToken();
		requestedURL = tokenizer.nextToken();
		httpVersion = tokenizer.nextToken();

		System.out.println("Method: " + httpMethod);
		System.out.println("Resource: " + requestedURL);
		System.out.println("HTTP Version: " + httpVersion);

	}

	private void sendBadRequest() throws IOException {
		writer.write("HTTP/1.1 400 Bad Request\n\n");
	}

	private void sendNotFound() throws IOException {
		System.out.println("Sending 404");

		writer.write("HTTP/1.1 404 Not Found\n\n");
	}

	/**
	 * Deliver the file requested by the client
	 * @param fileContents
	 *            Contents of the file by this server
	 */
	private void sendOK(String fileContents) throws IOException {

		// Write the response line
		writer.write("HTTP/1.1 200 OK\n");

		writer.write("Server: MyHttpServer\n");
		
		writer.write("Date: " + new Date() + "\n");

		writer.write("Content-Type: text/html\n");
		
		writer.write("last-modified: " + new Date(new File("." + requestedURL).lastModified()) + "\n");
		
		// The length is the byte count of the text built by processRequestURL, encoded in the
		// platform charset that the writer uses. A file with the lines a and b becomes a, newline,
		// b, newline, giving 4.
		writer.write("Content-Length: " + fileContents.getBytes().length + "\n");
		
		writer.write("Content-Language: en-us\n");

		writer.write("Connection: close\n");

		// Write a blank line to signal end of the header lines
		writer.write("\n");

		// The body is only buffered here and reaches the client when the constructor closes the
		// writer.
		writer.write(fileContents);
		

	}

	
	/**
	 * Read the file contents
	 */

	private String processRequestURL() {

		// store the vailable file contents
		String ret = null;

		// resolve the requested URL relative to the working directory
		String filename = "." + requestedURL;

		// A URL of /html/index.html becomes ./html/index.html, relative to the directory the
		// server was started from.
		System.out.println("Retrieving file: " + filename);

		// refuse paths that leave the working directory
		if (requestedURL.contains("..")) {
			// The two dots are matched anywhere in the URL, so a name like a..b is refused as
			// well.
			System.out.println("Rejected path: " + filename);
			return null;
		}

		try {
			// read the document line by line every line adds line separator
			StringBuffer sb=new StringBuffer();
			BufferedReader	br=new BufferedReader(	new FileReader( filename));
			String line=null;
			
			// Each line loses its own terminator and gets a single newline, so a non-empty file is
			// always sent with LF endings and a final newline.
			while((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
			ret = sb.toString();
			br.close();
		} catch (FileNotFoundException e) {
			// On either failure ret stays null, which the caller turns into a 404.
			System.out.println("Error opening file: " + filename);
		} catch (IOException e) {
			System.out.println("Error reading file: " + filename);
		}

		System.out.println("File contents: " + ret);

		return ret;
	}

	/**
	 * The constructor never returns normally. It serves until accepting a client fails.
	 */
	public static void main(String[] args) {

		// Create the server
		new MyHttpServer();
	}

}
