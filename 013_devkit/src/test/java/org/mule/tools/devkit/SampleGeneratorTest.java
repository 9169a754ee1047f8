/*
 * Runs the SampleGenerator Maven goal end to end on the connector.xsd test resource, whose prefix
 * is crm, with both output types: a sample file written into a folder, and a flows document
 * written to a file. Each test writes under a fresh temporary folder. The last two tests cover a
 * schema that does not exist and one that cannot be parsed.
 */
package org.mule.tools.devkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class SampleGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets the goal's private parameter fields by reflection, as Maven would inject them, and then
     * calls execute(). If a field is renamed, getDeclaredField throws NoSuchFieldException here.
     */
    private void run(String inputFile, String outputType, File outputFile) throws Exception {
        SampleGenerator goal = new SampleGenerator();
        Object[][] values = { { "inputFile", new File(inputFile) }, { "outputType", outputType }, { "outputFile", outputFile } };
        for (Object[] value : values) {
            Field field = SampleGenerator.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(goal, value[1]);
        }
        goal.execute();
    }

    private String schema() {
        // The resource must be a file in a classpath directory; inside a jar, getPath would not
        // give a readable file path.
        return getClass().getResource("/connector.xsd").getPath();
    }

    @Test
    public void samplesEveryElementWithItsOwnAttributesIntoTheOutputFolder() throws Exception {
        File output = new File(folder.getRoot(), "target");
        run(schema(), "sample", output);
        // In sample mode outputFile is a folder, and the file inside it is named after the
        // schema's prefix.
        String samples = new String(Files.readAllBytes(new File(output, "crm.xml.sample").toPath()), StandardCharsets.UTF_8);
        assertTrue(samples.contains("<!-- BEGIN_INCLUDE(crm:config) -->\n<crm:config username=\"${username}\" password=\"${password}\"/>"));
        assertTrue(samples.contains("<crm:create-contact firstName=\"${firstName}\" email=\"${email}\"/>"));
        assertTrue(samples.contains("<crm:delete-contact id=\"${id}\"/>\n<!-- END_INCLUDE(crm:delete-contact) -->"));
        // the attributes of the nested tags and ids elements are theirs, not the operations'
        assertFalse(samples.contains("ref="));
    }

    @Test
    public void writesTheConfigAndAFlowPerOperationThatUsesIt() throws Exception {
        File output = new File(folder.getRoot(), "flows.xml");
        run(schema(), "flows", output);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element mule = factory.newDocumentBuilder().parse(output).getDocumentElement();
        Element config = (Element) mule.getElementsByTagNameNS("http://www.mulesoft.org/schema/mule/crm", "config").item(0);
        assertEquals("crm-config", config.getAttribute("name"));
        assertEquals("${password}", config.getAttribute("password"));
        // Only the two operations become flows; the config stands alone at the top level.
        assertEquals(2, mule.getElementsByTagName("flow").getLength());
        Element create = (Element) mule.getElementsByTagNameNS("http://www.mulesoft.org/schema/mule/crm", "create-contact").item(0);
        // Each operation sits directly inside its flow, and the flow is named after the operation.
        assertEquals("create-contact-flow", ((Element) create.getParentNode()).getAttribute("name"));
        assertEquals("crm-config", create.getAttribute("config-ref"));
        assertEquals("${email}", create.getAttribute("email"));
    }

    @Test
    public void aMissingSchemaWritesNothing() throws Exception {
        run(new File(folder.getRoot(), "missing.xsd").getPath(), "flows", new File(folder.getRoot(), "flows.xml"));
        // The goal is expected to return without an exception and to leave the temporary folder
        // empty, so no flows.xml is created.
        assertArrayEquals(new String[0], folder.getRoot().list());
    }

    @Test
    public void aMalformedSchemaFailsTheGoal() throws Exception {
        File schema = folder.newFile("broken.xsd");
        // A truncated start tag cannot be parsed, and the test expects this to surface as
        // MojoExecutionException naming the schema's absolute path.
        Files.write(schema.toPath(), "<xs:schema".getBytes(StandardCharsets.UTF_8));
        try {
            run(schema.getPath(), "sample", new File(folder.getRoot(), "target"));
            // Reached only if execute() returns normally.
            fail("a malformed schema reported as generated");
        } catch (MojoExecutionException e) {
            assertEquals("Cannot generate the sample from " + schema.getAbsolutePath(), e.getMessage());
        }
    }
}
