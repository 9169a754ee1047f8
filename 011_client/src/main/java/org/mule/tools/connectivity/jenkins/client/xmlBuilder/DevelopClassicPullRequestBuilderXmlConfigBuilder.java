/*
 * Builds the config XML for a develop pull-request builder job by loading the basic template and
 * filling its placeholders with fragments derived from the connector configuration. buildXmlConfig
 * computes one string per placeholder key and uses getDevelopBuildSteps for the per-configuration
 * build steps. It then runs a single StrSubstitutor pass over the template.
 */
package org.mule.tools.connectivity.jenkins.client.xmlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.mule.tools.connectivity.jenkins.client.ConnectorConfiguration;
import org.mule.tools.connectivity.jenkins.client.JobConstants;
import org.mule.tools.connectivity.jenkins.client.models.buildwrappers.Bindings;
import org.mule.tools.connectivity.jenkins.client.models.buildwrappers.StringBinding;
import org.mule.tools.connectivity.jenkins.client.models.buildwrappers.UsernamePasswordMultiBinding;
import org.mule.tools.connectivity.jenkins.client.models.properties.JobBlocker;
import org.mule.tools.connectivity.jenkins.client.models.publishers.JunitResultArchiver;
import org.mule.tools.connectivity.jenkins.client.models.scm.GithubSCMPRBuilder;
import org.mule.tools.connectivity.jenkins.client.models.triggers.PullRequestBuilderTrigger;
import org.mule.tools.connectivity.jenkins.client.util.GithubSSHURLParser;
import org.mule.tools.connectivity.jenkins.client.util.StepBuilder;

public class DevelopClassicPullRequestBuilderXmlConfigBuilder extends BasicXmlConfigBuilder {

    public static String buildXmlConfig(ConnectorConfiguration connector) {

        String xml = getResourceAsString(BASIC_TEMPLATE_XML);

        Map<String, String> valuesMap = new HashMap<>();

        // The SCM fragment embeds ${sha1}. With no sha1 key in the map, StrSubstitutor leaves that
        // placeholder in the final XML.
        valuesMap.put(GITHUB_CONFIG, new GithubSCMPRBuilder(connector.getGitHubUrl(), "${sha1}").getXmlConfig());
        valuesMap.put(GITHUB_HTTP_URL, GithubSSHURLParser.toHttpsURL(connector.getGitHubUrl()));

        // An empty value still needs an entry, so that its placeholder is removed from the
        // template rather than left in place.
        valuesMap.put(UNZIP_MULE_SHELL_STEP, "");

        valuesMap.put(CONNECTOR_STEPS, connector.getSteps());
        // The order is fixed: a clean step first, then one build step per active config, then the
        // Sonar pull-request step.
        valuesMap.put(CTF_BUILD_STEP, new StringBuilder()
                .append(StepBuilder.cleanStep().getXmlConfig())
                .append(getDevelopBuildSteps(connector))
                .append(StepBuilder.newSonarPRBuilderStep(connector).getXmlConfig())
                .toString());

        valuesMap.put(MAILER, connector.getMailer().getXmlConfig());

        // The project name is the connector name plus -develop-PR-BUILDER, for example foo becomes
        // foo-develop-PR-BUILDER.
        valuesMap.put(TRIGGERS, new PullRequestBuilderTrigger(connector.getName() + "-develop-PR-BUILDER").getXmlConfig());

        // A JCE-enabled connector gets the JCE JDK 8 and the JCE enabling steps. Otherwise that
        // steps placeholder becomes empty.
        valuesMap.put(JDK_VERSION, connector.getJceEnabled() ? JobConstants.JDK_8_JCE : JobConstants.JDK_8);
        valuesMap.put(ENABLE_JCE_STEPS, connector.getJceEnabled() ? StepBuilder.getEnableJceSteps().getXmlConfig() : "");

        valuesMap.put(MULE_CONF_FOR_JCE_STEPS, "");

        // When parallel builds are off, a JobBlocker is built from the connector name plus .*, for
        // example foo.* for connector foo.
        valuesMap.put(PROPERTIES, connector.getParallelBuilds()
                ? "" : new JobBlocker(connector.getName() + ".*").getXmlConfig());

        valuesMap.put(BUILD_WRAPPERS, new Bindings(
                new UsernamePasswordMultiBinding("SONAR_CREDENTIALS_ID_PLACEHOLDER", "SONAR_USERNAME", "SONAR_PASSWORD"),
                new StringBinding("SONAR_GITHUB_OAUTH_CREDENTIALS_ID_PLACEHOLDER", "SONAR_GITHUB_OAUTH")).getXmlConfig());

        valuesMap.put(PUBLISHERS, new JunitResultArchiver().getXmlConfig());

        StrSubstitutor sub = new StrSubstitutor(valuesMap);

        return sub.replace(xml);
    }

    /**
     * Yields one classic develop build step per active config, concatenated in list order. A null
     * or empty list falls back to a single step with no config. For example, configs a and b give
     * step(a) followed by step(b).
     */
    private static String getDevelopBuildSteps(ConnectorConfiguration connector) {
        List<String> stepList = new ArrayList<>();

        if (connector.getActiveConfigs() == null || connector.getActiveConfigs().isEmpty()) {
            stepList.add(StepBuilder.classicDevelopBuildStep(connector).getXmlConfig());
        } else {
            connector.getActiveConfigs().forEach(config ->
                    stepList.add(StepBuilder.classicDevelopBuildStep(connector, config).getXmlConfig()));

        }

        return stepList.stream().reduce("", String::concat);
    }
}
