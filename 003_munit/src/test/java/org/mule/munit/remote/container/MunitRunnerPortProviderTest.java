/*
 * Checks how the port provider reads the server port system property. A positive number is
 * returned as it is, and zero or a negative number throws. A non-numeric value is replaced by a
 * free port within the provider's range, which is then written back to the property.
 */
package org.mule.munit.remote.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class MunitRunnerPortProviderTest {

  @After
  public void clearProperty() {
    // getPort reads a JVM-wide property, so clearing it keeps one test's value from deciding the
    // next test's outcome.
    System.clearProperty(MunitRunnerPortProvider.MUNIT_SERVER_PORT);
  }

  @Test
  public void aDefinedPortIsUsedAsItIs() throws Exception {
    System.setProperty(MunitRunnerPortProvider.MUNIT_SERVER_PORT, "8123");
    assertEquals(Integer.valueOf(8123), new MunitRunnerPortProvider().getPort());
  }

  @Test
  public void aZeroOrNegativePortIsRejected() {
    // Both values must fail with the same message, which quotes the defined value.
    for (String port : new String[] {"0", "-1"}) {
      System.setProperty(MunitRunnerPortProvider.MUNIT_SERVER_PORT, port);
      try {
        new MunitRunnerPortProvider().getPort();
        fail("port " + port + " was accepted");
      } catch (IllegalPortDefinitionException e) {
        assertEquals("The defined port [" + port + "] is outside the valid range", e.getMessage());
      }
    }
  }

  @Test
  public void aNonNumericPortFallsBackToAFreePortThatIsKept() throws Exception {
    System.setProperty(MunitRunnerPortProvider.MUNIT_SERVER_PORT, "auto");
    Integer port = new MunitRunnerPortProvider().getPort();
    assertTrue(port >= MunitRunnerPortProvider.MIN_PORT_NUMBER && port <= MunitRunnerPortProvider.MAX_PORT_NUMBER);
    assertEquals(port.toString(), System.getProperty(MunitRunnerPortProvider.MUNIT_SERVER_PORT));
    // Because the chosen port was stored in the property, a second provider returns the same port
    // instead of searching again.
    assertEquals(port, new MunitRunnerPortProvider().getPort());
  }
}
