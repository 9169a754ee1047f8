/*
 * Job property with fixed XML for a deploy-now plugin: one-click deploy is off and a single run
 * host with an empty target list is configured. It takes no input, so every instance renders
 * identical text.
 */
package org.mule.tools.connectivity.jenkins.client.models.properties;

public class DeployNowProperty implements JenkinsProperty {

    @Override
    public String getXmlConfig() {
        // The targets element is a serialized unmodifiable list whose inner list refers back to
        // the c element by the relative path ../c.
        return "<com.cloudbees.plugins.deployer.DeployNowJobProperty plugin=\"deployer-framework@1.1\">\n" +
               "    <oneClickDeploy>false</oneClickDeploy>\n" +
               "        <hosts>\n" +
               "            <com.cloudbees.plugins.deployer.impl.run.RunHostImpl plugin=\"cloudbees-deployer-plugin@6.0\">\n" +
               "                <targets class=\"java.util.Collections$UnmodifiableRandomAccessList\" resolves-to=\"java.util.Collections$UnmodifiableList\">\n" +
               "                    <c class=\"list\"/>\n" +
               "                    <list reference=\"../c\"/>\n" +
               "                </targets>\n" +
               "                <user>(jenkins)</user>\n" +
               "                <account>mule-connectors</account>\n" +
               "            </com.cloudbees.plugins.deployer.impl.run.RunHostImpl>\n" +
               "        </hosts>\n" +
               "</com.cloudbees.plugins.deployer.DeployNowJobProperty>";
    }
}
