package org.mule.munit.remote.container;

import java.util.Optional;

import org.mule.munit.common.util.FreePortFinder;

public class MunitRunnerPortProvider {

  protected static final int MIN_PORT_NUMBER = 60000;
  protected static final int MAX_PORT_NUMBER = 60500;

  public static final String MUNIT_SERVER_PORT = "munit.server.port";

  /**
   * Gets the value of the "munit.server.port" property if selected. If not defined it finds a free port within a range and
   * assigns the value to the global property.
   *
   * @return The port the system should use to start the test server
   */
  public Integer getPort() throws IllegalPortDefinitionException {
    Optional<Integer> predefinedPort = getPredefinedPort();

    Integer port = predefinedPort.orElseGet(this::getAndSetFreePort);

    // Only zero and negative values are rejected here.
    if (port <= 0) {
      throw new IllegalPortDefinitionException("The defined port [" + port + "] is outside the valid range");
    }

    return port;
  }

  private Optional<Integer> getPredefinedPort() {
    Integer predefinedPort;

    try {
      // Integer.parseInt throws NumberFormatException on null too, so an unset or non-numeric
      // property both fall back to a free-port search.
      predefinedPort = Integer.parseInt(System.getProperty(MUNIT_SERVER_PORT));
    } catch (NumberFormatException e) {
      predefinedPort = null;
    }

    return Optional.ofNullable(predefinedPort);
  }

  private Integer getAndSetFreePort() {
    FreePortFinder freePortFinder = new FreePortFinder(MIN_PORT_NUMBER, MAX_PORT_NUMBER);

    Integer port = freePortFinder.find();

    // Storing the found port makes later calls return this same port instead of searching again.
    System.setProperty(MUNIT_SERVER_PORT, port.toString());

    return port;
  }

}
