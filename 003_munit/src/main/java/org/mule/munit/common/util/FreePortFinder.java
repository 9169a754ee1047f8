/*
 * Scans a port range in ascending order, tries to bind a server socket on each port and returns
 * the first port that binds.
 */
package org.mule.munit.common.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Finds a port within a range that is free on this machine.
 */
public class FreePortFinder {

  private final int minPortNumber;
  private final int maxPortNumber;

  public FreePortFinder(int minPortNumber, int maxPortNumber) {
    this.minPortNumber = minPortNumber;
    this.maxPortNumber = maxPortNumber;
  }

  /**
   * @return the first port of the range that can be bound
   */
  public Integer find() {
    // Both bounds are inclusive; when the minimum exceeds the maximum the loop never runs and the
    // exception follows.
    for (int port = minPortNumber; port <= maxPortNumber; port++) {
      // The socket is closed before returning, so the port is only known to be free at that
      // moment.
      try (ServerSocket socket = new ServerSocket(port)) {
        return port;
      } catch (IOException e) {
        // taken: try the next one
      }
    }
    throw new IllegalStateException("No free port between " + minPortNumber + " and " + maxPortNumber);
  }

}
