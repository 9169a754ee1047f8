/*
 * Job property with fixed settings for the Slack notifier plugin, taking no constructor input. It
 * posts to one fixed room, leaves team domain and token empty, and enables notices only for
 * unstable, failed and back-to-normal builds.
 */
package org.mule.tools.connectivity.jenkins.client.models.properties;

public class SlackNotifierProperty implements JenkinsProperty {

    @Override
    public String getXmlConfig() {
        // There are no fields or setters, so changing any flag means editing this literal.
        return "<jenkins.plugins.slack.SlackNotifier_-SlackJobProperty plugin=\"slack@1.7\">\n" +
               "    <teamDomain></teamDomain>\n" +
               "    <token></token>\n" +
               "    <room>#connectors-cert-bot</room>\n" +
               "    <startNotification>false</startNotification>\n" +
               "    <notifySuccess>false</notifySuccess>\n" +
               "    <notifyAborted>false</notifyAborted>\n" +
               "    <notifyNotBuilt>false</notifyNotBuilt>\n" +
               "    <notifyUnstable>true</notifyUnstable>\n" +
               "    <notifyFailure>true</notifyFailure>\n" +
               "    <notifyBackToNormal>true</notifyBackToNormal>\n" +
               "    <notifyRepeatedFailure>false</notifyRepeatedFailure>\n" +
               "    <includeTestSummary>false</includeTestSummary>\n" +
               "    <showCommitList>false</showCommitList>\n" +
               "</jenkins.plugins.slack.SlackNotifier_-SlackJobProperty>";
    }
}
