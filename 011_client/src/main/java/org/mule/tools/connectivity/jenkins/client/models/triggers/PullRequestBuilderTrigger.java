/*
 * Renders the XML fragment for a GitHub pull-request builder trigger. The only input is the
 * project name passed to the constructor; everything else is fixed text or class constants. The
 * develop pull-request builder places this fragment into its template through the TRIGGERS value.
 */
package org.mule.tools.connectivity.jenkins.client.models.triggers;

public class PullRequestBuilderTrigger implements JenkinsTrigger {

    /**
     * Written verbatim into the gitHubAuthId element; no lookup or substitution of this id happens
     * here.
     */
    private static final String GITHUB_AUTH_ID = "GITHUB_AUTH_ID_PLACEHOLDER";
    /**
     * $BUILD_URL has no braces, so it is not a ${} placeholder and the builders' StrSubstitutor
     * pass leaves it unchanged in the output.
     */
    private static final String STARTED_STATUS = "Pull Request Build Started - $BUILD_URL";
    private static final String TRIGGERED_STATUS = "Pull Request Build Triggered";
    /**
     * Context label sent with the commit status, alongside the triggered and started messages.
     */
    private static final String COMMIT_STATUS_CONTEXT = "Jenkins CI";

    /**
     * Appended verbatim inside the project element; StringBuilder turns a null name into the text
     * null.
     */
    private String projectName;

    public PullRequestBuilderTrigger(String projectName) {
        this.projectName = projectName;
    }

    @Override
    public String getXmlConfig() {
        // The spec and cron elements carry the same H/5 * * * * schedule, and the trigger phrase
        // is build. permitAll is true, and the admin, org and white lists are empty. The __project
        // element refers three levels up the XML tree, so the fragment only resolves as intended
        // when it is nested at that depth inside a job config.
        return new StringBuilder()
                .append("<org.jenkinsci.plugins.ghprb.GhprbTrigger plugin=\"ghprb@1.26.2\">\n")
                .append("      <spec>H/5 * * * *</spec>\n")
                .append("      <configVersion>1</configVersion>\n")
                .append("      <adminlist></adminlist>\n")
                .append("      <allowMembersOfWhitelistedOrgsAsAdmin>false</allowMembersOfWhitelistedOrgsAsAdmin>\n")
                .append("      <orgslist></orgslist>\n")
                .append("      <cron>H/5 * * * *</cron>\n")
                .append("      <triggerPhrase>build</triggerPhrase>\n")
                .append("      <buildDescTemplate></buildDescTemplate>\n")
                .append("      <onlyTriggerPhrase>false</onlyTriggerPhrase>\n")
                .append("      <useGitHubHooks>true</useGitHubHooks>\n")
                .append("      <permitAll>true</permitAll>\n")
                .append("      <whitelist></whitelist>\n")
                .append("      <autoCloseFailedPullRequests>false</autoCloseFailedPullRequests>\n")
                .append("      <displayBuildErrorsOnDownstreamBuilds>false</displayBuildErrorsOnDownstreamBuilds>\n")
                .append("      <whiteListTargetBranches>\n")
                .append("        <org.jenkinsci.plugins.ghprb.GhprbBranch>\n")
                .append("          <branch></branch>\n")
                .append("        </org.jenkinsci.plugins.ghprb.GhprbBranch>\n")
                .append("      </whiteListTargetBranches>\n")
                .append("      <project>").append(projectName).append("</project>\n")
                .append("      <__project class=\"project\" reference=\"../../..\"/>\n")
                .append("      <gitHubAuthId>").append(GITHUB_AUTH_ID).append("</gitHubAuthId>\n")
                .append("      <extensions>\n")
                .append("        <org.jenkinsci.plugins.ghprb.extensions.status.GhprbSimpleStatus>\n")
                .append("          <commitStatusContext>").append(COMMIT_STATUS_CONTEXT).append("</commitStatusContext>\n")
                .append("          <triggeredStatus>").append(TRIGGERED_STATUS).append("</triggeredStatus>\n")
                .append("          <startedStatus>").append(STARTED_STATUS).append("</startedStatus>\n")
                .append("          <statusUrl></statusUrl>\n")
                .append("        </org.jenkinsci.plugins.ghprb.extensions.status.GhprbSimpleStatus>\n")
                .append("      </extensions>\n")
                .append("    </org.jenkinsci.plugins.ghprb.GhprbTrigger>")
                .toString();
    }
}
