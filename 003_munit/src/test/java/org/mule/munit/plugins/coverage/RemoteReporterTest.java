/*
 * Checks that the reporter connects to the given local port and sends the report string as a
 * single Java-serialized object.
 */
package org.mule.munit.plugins.coverage;

import static org.junit.Assert.assertEquals;

import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RemoteReporterTest {

    @Test
    public void sendsTheReportAsASerializedObject() throws Exception {
        // Port 0 lets the system choose a free port; run is called before accept, so its
        // connection waits in the socket's backlog.
        try (ServerSocket server = new ServerSocket(0)) {
            new RemoteReporter().run(server.getLocalPort(), "{\"coverage\":75.0}");
            try (Socket socket = server.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
                assertEquals("{\"coverage\":75.0}", in.readObject());
            }
        }
    }
}
