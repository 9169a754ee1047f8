/*
 * Exercises three MUnit helpers in turn. The path builder reads the config files named in args[1]
 * from the folder in args[0] and prints their flow, sub-flow and batch paths. The port provider
 * picks a port, and the reporter sends a message to that port while this program listens there and
 * prints the object that arrives.
 */
import java.io.File;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.mule.munit.plugins.coverage.RemoteReporter;
import org.mule.munit.remote.container.MunitRunnerPortProvider;
import org.mule.munit.remote.path.ApplicationPathBuilder;

/**
 * Prints the flow, sub-flow and batch paths of an application folder, picks the runner's port,
 * and sends a report to that port on this machine, printing what arrives.
 * Arguments: the application folder and its comma-separated config files.
 */
public class MunitTools {

    public static void main(String[] args) throws Exception {
        ApplicationPathBuilder paths = new ApplicationPathBuilder(args[1], new File(args[0]));
        System.out.println("flows:     " + paths.getFlowPaths());
        System.out.println("sub-flows: " + paths.getSubFlowPaths());
        System.out.println("batches:   " + paths.getBatchPaths());

        int port = new MunitRunnerPortProvider().getPort();
        System.out.println("runner port: " + port);
        // The listening socket is bound before run is called, so the reporter's connection waits
        // in the backlog until accept. The ObjectInputStream expects a Java serialization stream
        // from the other end.
        try (ServerSocket server = new ServerSocket(port)) {
            new RemoteReporter().run(port, "covered " + paths.getFlowPaths().size() + " flow paths");
            try (Socket socket = server.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
                System.out.println("report received: " + in.readObject());
            }
        }
    }
}
