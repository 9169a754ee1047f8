/*
 * Renders a shell build step. The command is XML-escaped, so redirections such as > and the quotes
 * in a command like CredentialsStep's come back unchanged when Jenkins reads the job.
 */
package org.mule.tools.connectivity.jenkins.client.models.step;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Runs the command with the shell of the build node.
 */
public class ShellStep implements JenkinsStep {

    private String command;

    public ShellStep(String command) {
        this.command = command;
    }

    @Override
    public String getXmlConfig() {
        return "<hudson.tasks.Shell>\n" +
                "    <command>" + StringEscapeUtils.escapeXml10(command) + "</command>\n" +
                "</hudson.tasks.Shell>";
    }
}
