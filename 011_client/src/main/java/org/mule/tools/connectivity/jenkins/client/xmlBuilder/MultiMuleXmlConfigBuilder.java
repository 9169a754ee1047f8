/*
 * Builds a Jenkins job XML definition by filling the placeholders of the basic template with XML
 * fragments generated from a connector's configuration and a branch name. A version retriever
 * supplies the Enterprise Mule versions and, for non-Enterprise connectors, the Community ones for
 * the connector's minimum version. Those lists drive both the unzip shell steps and the
 * per-version CTF Maven steps. The branch name decides whether the CloudHub step is added and
 * which schedule the time trigger uses.
 */
package org.mule.tools.connectivity.jenkins.client.xmlBuilder;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.mule.tools.connectivity.jenkins.client.ConnectorConfiguration;
import org.mule.tools.connectivity.jenkins.client.JobConstants;
import org.mule.tools.connectivity.jenkins.client.models.properties.JobBlocker;
import org.mule.tools.connectivity.jenkins.client.models.publishers.JunitResultArchiver;
import org.mule.tools.connectivity.jenkins.client.models.step.MavenStep;
import org.mule.tools.connectivity.jenkins.client.models.step.ShellStep;
import org.mule.tools.connectivity.jenkins.client.models.triggers.TimeTrigger;
import org.mule.tools.connectivity.jenkins.client.retrievers.MuleVersionRetriever;
import org.mule.tools.connectivity.jenkins.client.util.GithubSSHURLParser;
import org.mule.tools.connectivity.jenkins.client.util.StepBuilder;

/**
 * This class extends BasicXmlConfigBuilder and
 * generates a XML Jenkins job definition for a multiple Mule versions apps
 * The specific mule versions are selected by the connector Configuration.
 */
public class MultiMuleXmlConfigBuilder extends BasicXmlConfigBuilder {

    private static final String CLEAN_PACKAGE_DSKIP_TESTS_GOAL = "clean package -DskipTests";
    /**
     * Queried with the same minimum version by both unzipMulesSteps and ctfBuildSteps, so the
     * unzipped distributions line up with the CTF steps only while it returns the same lists on
     * both calls.
     */
    MuleVersionRetriever muleVersionRetriever;

    public MultiMuleXmlConfigBuilder(MuleVersionRetriever muleVersionRetriever){
        this.muleVersionRetriever = muleVersionRetriever;
    }

    public String buildXmlConfig(ConnectorConfiguration connector, String branch){
        //This method basically replaces in the basic-template.xml markers (${XYZ}) with values retrieved from the step builders

        String xml = getResourceAsString(BASIC_TEMPLATE_XML);

        String hackStep = "";
        // An empty hack step adds nothing; otherwise its shell step XML is appended right after
        // the unzip steps in the same placeholder.
        if(!connector.getHackStep().equals("")){
            hackStep = new ShellStep(connector.getHackStep()).getXmlConfig();
        }

        Map<String, String> valuesMap = new HashMap<String, String>();

        String cloudHubConfig = "";
        // The match is a substring test, so any branch name containing the develop constant
        // qualifies; the CloudHub step is appended after the CTF steps.
        if(connector.getCloudHubEnabled() && branch.contains(JobConstants.DEVELOP_BRANCH)){
            cloudHubConfig = StepBuilder.cloudHubBuildStep(connector).getXmlConfig();
        }

        valuesMap.put(GITHUB_CONFIG,connector.getGitHubConfig(branch).getXmlConfig());  //exceptional case since the github configuration is done per branch
        valuesMap.put(GITHUB_HTTP_URL,GithubSSHURLParser.toHttpsURL(connector.getGitHubUrl()));
        valuesMap.put(UNZIP_MULE_SHELL_STEP,unzipMulesSteps(connector) + hackStep);
        valuesMap.put(CONNECTOR_STEPS,connector.getSteps());
        valuesMap.put(CTF_BUILD_STEP,ctfBuildSteps(connector, branch) + cloudHubConfig);
        valuesMap.put(MAILER,connector.getMailer().getXmlConfig());
        // Develop branches use the EVERY_SUNDAY schedule, and every other branch uses
        // EVERY_15_DAYS.
        valuesMap.put(TRIGGERS,new TimeTrigger(branch.contains(JobConstants.DEVELOP_BRANCH)? JobConstants.EVERY_SUNDAY : JobConstants.EVERY_15_DAYS).getXmlConfig());
        valuesMap.put(JDK_VERSION,connector.getJceEnabled()? JobConstants.JDK_1_7_JCE : JobConstants.JDK_1_7);
        valuesMap.put(ENABLE_JCE_STEPS,connector.getJceEnabled()? StepBuilder.getEnableJceSteps().getXmlConfig() : "");
        valuesMap.put(MULE_CONF_FOR_JCE_STEPS,connector.getJceEnabled()? StepBuilder.getUpdateMuleConfForJceEnabledJavaSteps().getXmlConfig() : "");
        // With parallel builds off, a blocker is built from the connector name plus ".*", so a
        // connector named "foo" yields the pattern "foo.*".
        valuesMap.put(PROPERTIES,connector.getParallelBuilds()? "" : new JobBlocker(connector.getName() + ".*").getXmlConfig());
        valuesMap.put(BUILD_WRAPPERS,"");
        valuesMap.put(PUBLISHERS,new JunitResultArchiver().getXmlConfig());

        // StrSubstitutor resolves ${KEY} markers from the map and leaves markers without a
        // matching key unchanged.
        StrSubstitutor sub = new StrSubstitutor(valuesMap);
        return sub.replace(xml);

    }

    private String unzipMulesSteps(ConnectorConfiguration connector) {
        String steps ="";
        // Enterprise versions come first, then Community versions unless the connector is
        // Enterprise, giving the same order that ctfBuildSteps uses.
        for (String muleVersion : muleVersionRetriever.getEEMule3xList(connector.getMinMuleVersion())){
            steps = steps.concat(StepBuilder.unzipMuleStandaloneStep(muleVersion).getXmlConfig());
        }
        if(!connector.getIsEnterprise()){
            for (String muleVersion : muleVersionRetriever.getCEMule3xList(connector.getMinMuleVersion())){
                steps = steps.concat(StepBuilder.unzipMuleStandaloneStep(muleVersion).getXmlConfig());
            }
        }
        return steps;
    }

    private String ctfBuildSteps(ConnectorConfiguration connector, String branch) {
        // The list starts with a test-skipping package build, so the output always begins with it
        // before any CTF step.
        List<MavenStep> steps = Lists.newArrayList(new MavenStep(CLEAN_PACKAGE_DSKIP_TESTS_GOAL));
        List<String> muleList = Stream.concat(muleVersionRetriever.getEEMule3xList(connector.getMinMuleVersion()).stream(), connector.getIsEnterprise() ? Stream.empty() : muleVersionRetriever.getCEMule3xList(connector.getMinMuleVersion()).stream()).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(connector.getActiveConfigs())) {
            // The outer loop is over configs and the inner loop over versions, so 2 configs and 3
            // versions give 6 steps, grouped by config.
            connector.getActiveConfigs().forEach(activeConfig -> muleList.forEach(muleVersion -> {
                steps.add(StepBuilder.ctfCleanBuildStep(connector, muleVersion, branch, activeConfig));
            }));
        } else {
            muleList.forEach(muleVersion -> steps.add(StepBuilder.ctfCleanBuildStep(connector, muleVersion, branch)));
        }

        // Fragments are concatenated with no separator, in list order.
        return steps.stream().map(step -> step.getXmlConfig()).collect(Collectors.joining());
    }
}
