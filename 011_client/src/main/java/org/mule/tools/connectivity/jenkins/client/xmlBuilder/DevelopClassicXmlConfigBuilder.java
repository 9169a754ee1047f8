/*
 * Builds the config XML for the scheduled develop-branch job from the basic template, using the
 * same fill-map-then-substitute pattern as the other builders. Unlike the pull-request variant, it
 * checks out the develop branch and adds deploy and Sonar steps. It fires both at midnight and on
 * GitHub pushes.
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
import org.mule.tools.connectivity.jenkins.client.models.buildwrappers.UsernamePasswordMultiBinding;
import org.mule.tools.connectivity.jenkins.client.models.properties.JobBlocker;
import org.mule.tools.connectivity.jenkins.client.models.publishers.JunitResultArchiver;
import org.mule.tools.connectivity.jenkins.client.models.triggers.PushGitHubTrigger;
import org.mule.tools.connectivity.jenkins.client.models.triggers.TimeTrigger;
import org.mule.tools.connectivity.jenkins.client.util.GithubSSHURLParser;
import org.mule.tools.connectivity.jenkins.client.util.StepBuilder;

public class DevelopClassicXmlConfigBuilder extends BasicXmlConfigBuilder {

    public static String buildXmlConfig(ConnectorConfiguration connector) {

        String xml = getResourceAsString(BASIC_TEMPLATE_XML);

        Map<String, String> valuesMap = new HashMap<>();

        valuesMap.put(GITHUB_CONFIG, connector.getGitHubConfig(JobConstants.DEVELOP_BRANCH).getXmlConfig());
        valuesMap.put(GITHUB_HTTP_URL, GithubSSHURLParser.toHttpsURL(connector.getGitHubUrl()));

        valuesMap.put(UNZIP_MULE_SHELL_STEP, "");

        valuesMap.put(CONNECTOR_STEPS, connector.getSteps());
        // After the clean step and the per-config build steps comes a deploy step that is given a
        // Maven altReleaseDeploymentRepository argument. Both Sonar steps follow it.
        valuesMap.put(CTF_BUILD_STEP, new StringBuilder()
                .append(StepBuilder.cleanStep().getXmlConfig())
                .append(getDevelopBuildSteps(connector))
                .append(StepBuilder.deployStep(" -DaltReleaseDeploymentRepository=id::this-job-only-deploys-snapshots::non-existent-repo").getXmlConfig())
                .append(StepBuilder.sonarStep().getXmlConfig())
                .append(StepBuilder.newSonarStep().getXmlConfig())
                .toString());

        valuesMap.put(MAILER, connector.getMailer().getXmlConfig());

        // A midnight timer and a GitHub push trigger are concatenated into the single TRIGGERS
        // value.
        valuesMap.put(TRIGGERS, new StringBuilder()
                .append(new TimeTrigger(JobConstants.MIDNIGHT).getXmlConfig())
                .append(new PushGitHubTrigger().getXmlConfig())
                .toString());

        valuesMap.put(JDK_VERSION, connector.getJceEnabled() ? JobConstants.JDK_8_JCE : JobConstants.JDK_8);
        valuesMap.put(ENABLE_JCE_STEPS, connector.getJceEnabled() ? StepBuilder.getEnableJceSteps().getXmlConfig() : "");

        valuesMap.put(MULE_CONF_FOR_JCE_STEPS, "");

        // When parallel builds are off, a JobBlocker is added using the connector name plus .*,
        // for example foo.* for connector foo.
        valuesMap.put(PROPERTIES, connector.getParallelBuilds()
                ? "" : new JobBlocker(connector.getName() + ".*").getXmlConfig());

        // Only the Sonar username/password binding is added; unlike the pull-request job, there is
        // no GitHub OAuth string binding.
        valuesMap.put(BUILD_WRAPPERS, new Bindings(
                new UsernamePasswordMultiBinding("SONAR_CREDENTIALS_ID_PLACEHOLDER", "SONAR_USERNAME", "SONAR_PASSWORD")).getXmlConfig());

        valuesMap.put(PUBLISHERS, new JunitResultArchiver().getXmlConfig());

        StrSubstitutor sub = new StrSubstitutor(valuesMap);

        return sub.replace(xml);
    }

    /**
     * Active configs must be non-null here. An empty list yields a single default build step;
     * otherwise there is one step per config, concatenated in order.
     */
    private static String getDevelopBuildSteps(ConnectorConfiguration connector) {
        List<String> stepList = new ArrayList<>();

        if (connector.getActiveConfigs().isEmpty()) {
            stepList.add(StepBuilder.classicDevelopBuildStep(connector).getXmlConfig());
        } else {
            connector.getActiveConfigs().forEach(config ->
                    stepList.add(StepBuilder.classicDevelopBuildStep(connector, config).getXmlConfig()));

        }

        return stepList.stream().reduce("", String::concat);
    }
}
