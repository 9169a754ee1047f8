/*
 * Produces the build-step XML that points a Jenkins job at a properties file, whose entries are
 * injected as environment variables.
 */
package org.mule.tools.connectivity.jenkins.client.models.step;

public class EnvironmentVariableInjectStep implements JenkinsStep {
    private String propertiesFilePath;

    public EnvironmentVariableInjectStep(String propertiesFilePath) {
        this.propertiesFilePath = propertiesFilePath;
    }

    @Override
    public String getXmlConfig() {
        // The path is concatenated as given, so a null path becomes the text null.
        return "<EnvInjectBuilder plugin=\"envinject@1.92.1\">\n" +
                "    <info>\n" +
                "        <propertiesFilePath>" + propertiesFilePath + "</propertiesFilePath>\n" +
                "    </info>\n" +
                "</EnvInjectBuilder>";
    }
}
