/*
 * Renders a fixed GitHub push trigger fragment with an empty spec; it takes no input, so every
 * call returns the same text.
 */
package org.mule.tools.connectivity.jenkins.client.models.triggers;

public class PushGitHubTrigger implements JenkinsTrigger {

    @Override
    public String getXmlConfig() {
        return new StringBuilder()
                .append("<com.cloudbees.jenkins.GitHubPushTrigger plugin=\"github@1.11.3\">\n")
                .append("      <spec/>\n")
                .append("    </com.cloudbees.jenkins.GitHubPushTrigger>")
                .toString();
    }
}
