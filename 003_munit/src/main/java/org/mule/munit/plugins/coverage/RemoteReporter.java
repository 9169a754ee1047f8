package org.mule.munit.plugins.coverage;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Sends a coverage report as a serialized object to a local socket on the given port.
 */
public class RemoteReporter {

    Socket requestSocket;
    ObjectOutputStream out;

    /**
     * Sends the report with Java serialization, so the receiver must read it with an
     * ObjectInputStream. Failures are only printed, and run returns normally either way.
     */
    public void run(int port, String report) {
        try {
            //Create a socket to connect to the server
            requestSocket = new Socket("localhost", port);
            System.out.println("Connected to localhost in port " + port);

            //Get Output stream
            out = new ObjectOutputStream(requestSocket.getOutputStream());

            //Write the message to the server
            out.writeObject(report);
            out.flush();
        }
        catch(IOException ioException) {
            ioException.printStackTrace();
        }
        finally {
            //Close connections
            try {
                if (out != null) {
                    // Closing the object stream flushes it and closes the socket's stream. The
                    // socket itself is closed afterwards.
                    out.close();
                }
                if (requestSocket != null) {
                    requestSocket.close();
                }
            }
            catch(IOException ioException) {
                ioException.printStackTrace();
            }
        }
    }

}
