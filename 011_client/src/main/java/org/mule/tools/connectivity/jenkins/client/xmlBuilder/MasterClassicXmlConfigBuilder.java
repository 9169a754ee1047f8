/*
 * Builds the config XML for the master-branch job from the basic template in one StrSubstitutor
 * pass. Unlike the develop builders, it uses a single classic master build step, a timer every 15
 * days, JDK 1.7 and empty build wrappers.
 */
package org.mule.tools.connectivity.jenkins.client.xmlBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.mule.tools.connectivity.jenkins.client.ConnectorConfiguration;
import org.mule.tools.connectivity.jenkins.client.JobConstants;
import org.mule.tools.connectivity.jenkins.client.models.properties.JobBlocker;
import org.mule.tools.connectivity.jenkins.client.models.publishers.JunitResultArchiver;
import org.mule.tools.connectivity.jenkins.client.models.triggers.TimeTrigger;
import org.mule.tools.connectivity.jenkins.client.util.GithubSSHURLParser;
import org.mule.tools.connectivity.jenkins.client.util.StepBuilder;

public class MasterClassicXmlConfigBuilder extends BasicXmlConfigBuilder {

    public static String buildXmlConfig(ConnectorConfiguration connector) {

        String xml = getResourceAsString(BASIC_TEMPLATE_XML);

        Map<String, String> valuesMap = new HashMap<>();

        valuesMap.put(GITHUB_CONFIG, connector.getGitHubConfig(JobConstants.MASTER_BRANCH).getXmlConfig());
        valuesMap.put(GITHUB_HTTP_URL, GithubSSHURLParser.toHttpsURL(connector.getGitHubUrl()));

        valuesMap.put(UNZIP_MULE_SHELL_STEP, "");

        valuesMap.put(CONNECTOR_STEPS, connector.getSteps());
        // No clean or Sonar steps are added; the one master build step fills CTF_BUILD_STEP.
        valuesMap.put(CTF_BUILD_STEP, StepBuilder.classicMasterBuildStep(connector).getXmlConfig());

        valuesMap.put(MAILER, connector.getMailer().getXmlConfig());

        valuesMap.put(TRIGGERS, new TimeTrigger(JobConstants.EVERY_15_DAYS).getXmlConfig());

        // Master jobs run on JDK 1.7, with the JCE variant when the connector enables JCE.
        valuesMap.put(JDK_VERSION, connector.getJceEnabled() ? JobConstants.JDK_1_7_JCE : JobConstants.JDK_1_7);
        valuesMap.put(ENABLE_JCE_STEPS, connector.getJceEnabled() ? StepBuilder.getEnableJceSteps().getXmlConfig() : "");

        valuesMap.put(MULE_CONF_FOR_JCE_STEPS, "");

        valuesMap.put(PROPERTIES, connector.getParallelBuilds()
                ? "" : new JobBlocker(connector.getName() + ".*").getXmlConfig());

        // This is set to empty rather than omitted, so the ${BUILD_WRAPPERS} placeholder is
        // removed instead of left in the XML.
        valuesMap.put(BUILD_WRAPPERS, "");

        valuesMap.put(PUBLISHERS, new JunitResultArchiver().getXmlConfig());

        StrSubstitutor sub = new StrSubstitutor(valuesMap);

        return sub.replace(xml);
    }
}
