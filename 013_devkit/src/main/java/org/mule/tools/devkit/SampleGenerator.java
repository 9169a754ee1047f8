/*
 * Maven goal that reads a schema file and hands it to XsdSampleGenerator, which writes either
 * sample documentation or flow configuration. execute checks that the input exists and creates the
 * output file when not in sample mode. It then initializes the generator, logs a framed banner of
 * the settings, and calls generateSamples or generateFlows depending on outputType. Checked parse,
 * XPath, I/O and URI errors are wrapped in MojoExecutionException so the build fails.
 */
package org.mule.tools.devkit;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.xml.sax.SAXException;

/**
 * Goal to generates sample documentation or xml flow configuration from a schema
 *
 */
@Mojo(name = "sample-generator", defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class SampleGenerator extends AbstractMojo {

    /**
     * Treated as a folder in sample mode and as a single file otherwise. It defaults to the build
     * directory.
     */
    @Parameter(defaultValue = "${project.build.directory}", property = "outputFile", required = true)
    private File outputFile;

    @Parameter(property = "inputFile", required = true)
    private File inputFile;

    /**
     * Any value other than exactly "sample" selects flow generation.
     */
    @Parameter(defaultValue = "sample", property = "outputType", required = true)
    private String outputType;

    public void execute() throws MojoExecutionException {
        if (!inputFile.exists()) {
            getLog().warn("File: " + inputFile.getAbsolutePath() + " doesn't exits.");
            // A missing input only logs a warning and returns, so the build goes on with no
            // output.
            return;
        }

        // in sample mode outputFile is the folder that the sample file goes into
        if (!outputFile.exists() && !outputType.equals("sample")) {
            try {
                // Throws IOException if the parent directory is missing; that fails the goal.
                outputFile.createNewFile();
            } catch (IOException e) {
                throw new MojoExecutionException("Cannot create " + outputFile.getAbsolutePath(), e);
            }
        }

        XsdSampleGenerator generator = new XsdSampleGenerator();
        try {
            // Must run before logging, because the sample-mode banner asks the generator for its
            // sample file name.
            generator.initialize(inputFile.getAbsolutePath());
            logConfigurationParameters(generator);
            if (outputType.equals("sample")) {
                generator.generateSamples(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
            } else {
                generator.generateFlows(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
            }

        } catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException | URISyntaxException e) {
            throw new MojoExecutionException("Cannot generate the " + outputType + " from " + inputFile.getAbsolutePath(), e);
        }

    }

    private void logConfigurationParameters(XsdSampleGenerator generator) {
        getLog().info(repeat("*", 120));
        // The 14-character prefix, a 104-wide left-justified field and the 2-character suffix add
        // up to 120, matching the star rule. Longer paths push the closing star past the frame.
        getLog().info(String.format("* InputFile:  %1$-104s *", inputFile.getAbsolutePath()));
        if ("sample".equals(outputType)) {
            getLog().info(String.format("* OutputFile: %1$-104s *", outputFile.getAbsolutePath() + "/" + generator.getSampleDocFileName()));
        } else {
            getLog().info(String.format("* OutputFile: %1$-104s *", outputFile.getAbsolutePath()));
        }
        getLog().info(String.format("* OutputType: %1$-104s *", outputType));
        getLog().info(repeat("*", 120));
    }

    /**
     * Appends value outputLength times. For example, "*" with 120 gives 120 stars, and 0 gives an
     * empty string.
     */
    private String repeat(String value, int outputLength) {
        StringBuffer buf = new StringBuffer(outputLength);
        for (int i = 0; i < outputLength; i++) {
            buf.append(value);
        }
        return buf.toString();
    }

}
