/*
 * Checks that the path builder, given a comma-separated list of config names and a folder, gives
 * every processor of flows, sub-flows and batch jobs a slash-separated path. It also checks that
 * the files are parsed once and later getters serve the stored result.
 */
package org.mule.munit.remote.path;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationPathBuilderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private void write(String name, String body) throws IOException {
    // Wraps the body in a mule root that declares the core and batch namespaces, so batch-prefixed
    // elements parse.
    Files.write(new File(folder.getRoot(), name).toPath(), ("<mule xmlns=\"http://www.mulesoft.org/schema/mule/core\""
        + " xmlns:batch=\"http://www.mulesoft.org/schema/mule/batch\">" + body + "</mule>").getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void countsFlowsSubFlowsAndBatchJobsOfEveryConfigOnce() throws IOException {
    write("main.xml", "<flow name=\"get:/users\"><inbound-endpoint/><choice><when><logger/></when></choice><logger/>"
        + "<catch-exception-strategy><logger/></catch-exception-strategy></flow>"
        + "<sub-flow name=\"sf\"><logger/><set-payload/></sub-flow>");
    write("batch.xml", "<batch:job name=\"job\"><batch:input><logger/></batch:input>"
        + "<batch:process-records><batch:step name=\"s\"><logger/></batch:step></batch:process-records>"
        + "<batch:on-complete><logger/></batch:on-complete></batch:job>");
    // The space after the comma is deliberate; the builder must trim each name.
    ApplicationPathBuilder builder = new ApplicationPathBuilder("main.xml, batch.xml", folder.getRoot());

    // In main.xml the inbound endpoint gets no path, the choice is processor 0, its when route 0/0
    // and the logger inside it 0/0/0. The second logger is 1, and the exception strategy's logger
    // is es/0. The slash in the flow name appears escaped as a backslash followed by a slash.
    assertEquals(new HashSet<>(asList("/get:\\/users/processors/0", "/get:\\/users/processors/0/0", "/get:\\/users/processors/0/0/0",
        "/get:\\/users/processors/1", "/get:\\/users/es/0")), builder.getFlowPaths());

    // later getters reuse the first count: the files are no longer read
    new File(folder.getRoot(), "main.xml").delete();
    assertEquals(new HashSet<>(asList("/sf/subprocessors/0", "/sf/subprocessors/1")), builder.getSubFlowPaths());
    // Batch paths are grouped by phase: the input logger, the step at process-records/0 with its
    // logger at 0/0, and the on-complete logger.
    assertEquals(new HashSet<>(asList("/job/input/0", "/job/process-records/0", "/job/process-records/0/0", "/job/on-complete/0")),
        builder.getBatchPaths());
  }
}
