/*
 * Serves a text report of the JVM's total and free heap memory, in bytes, to every client that
 * connects on port 4444. Clients are handled one after another in an endless loop. Each client
 * gets two lines and is then disconnected.
 */
package part2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class FreeMemServer {

  public static void main(String[] args) throws Exception {
    // The server socket
    ServerSocket aServer = null;

    // The client socket
    Socket aSocket = null;

    System.out.println("FreeMemServer starting...");
    
    // Create the server socket
    aServer = new ServerSocket(4444,5);
    
    // Handle requests --- never terminates
    while(true) {

      // Wait for request
      aSocket = aServer.accept();
      System.out.println("Received a request");


      // Get a comm stream from the client
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(aSocket.getOutputStream()));

      // Get runtime to determine memory data
      Runtime runtime = Runtime.getRuntime();

      // Build the response
      String total="Total memory = " + runtime.totalMemory();
      String free="Free memory = " + runtime.freeMemory();

      // Send the response
      writer.write(total);
      // newLine writes the platform's line separator, and nothing follows the free memory line.
      writer.newLine();
      writer.write(free);

      // Close the connection
      try {
        writer.close();
      } catch (IOException e) {
        // The client left before the report was flushed; close its socket and serve the next one.
        System.out.println(e.getMessage());
      }
      // Closing the writer first flushes the buffered report, so the text is out before the socket
      // is closed.
      aSocket.close();

      System.out.println("Request completed");
      
    }
  }
  
}
