/*
 * Renders a Maven build step that runs the goals with the node's default Maven settings and
 * without a per-job local repository.
 */
package org.mule.tools.connectivity.jenkins.client.models.step;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Invokes the Maven goals, with JVM options when they are given.
 */
public class MavenStep implements JenkinsStep {

    private String goals;
    private String jvmOpts;

    public MavenStep(String goals) {
        this(goals, null);
    }

    public MavenStep(String goals, String jvmOpts) {
        this.goals = goals;
        this.jvmOpts = jvmOpts;
    }

    @Override
    public String getXmlConfig() {
        // When jvmOpts is null, as with the one-argument constructor, the jvmOptions element is
        // left out entirely instead of being written empty. Goals and options are both
        // XML-escaped.
        return "<hudson.tasks.Maven>\n" +
                "    <targets>" + StringEscapeUtils.escapeXml10(goals) + "</targets>\n" +
                (jvmOpts == null ? "" : "    <jvmOptions>" + StringEscapeUtils.escapeXml10(jvmOpts) + "</jvmOptions>\n") +
                "    <usePrivateRepository>false</usePrivateRepository>\n" +
                "    <settings class=\"jenkins.mvn.DefaultSettingsProvider\"/>\n" +
                "    <globalSettings class=\"jenkins.mvn.DefaultGlobalSettingsProvider\"/>\n" +
                "</hudson.tasks.Maven>";
    }
}
