/*
 * Collects the XML fragments of a job's parts and substitutes them into a template resource when
 * build() runs. Each with* call renders its model at once and appends the fragment plus a newline.
 * Later changes to a model object therefore never reach the builder, and fragments of the same
 * kind appear in the order of the calls.
 */
package org.mule.tools.connectivity.jenkins.client.xmlBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.mule.tools.connectivity.jenkins.client.models.properties.JenkinsProperty;
import org.mule.tools.connectivity.jenkins.client.models.scm.GithubSCM;
import org.mule.tools.connectivity.jenkins.client.models.step.JenkinsStep;
import org.mule.tools.connectivity.jenkins.client.models.triggers.JenkinsTrigger;

/**
 * Builds the XML of a freestyle job from the byoc-basic-template.xml: its SCM, then the
 * properties, build steps and triggers in the order they are added.
 */
public class JenkinsConfigBuilder extends BasicXmlConfigBuilder {

    private final GithubSCM scm;
    private final StringBuilder properties = new StringBuilder();
    private final StringBuilder builders = new StringBuilder();
    private final StringBuilder triggers = new StringBuilder();

    private JenkinsConfigBuilder(GithubSCM scm) {
        this.scm = scm;
    }

    public static JenkinsConfigBuilder getJobXml(GithubSCM scm) {
        return new JenkinsConfigBuilder(scm);
    }

    public JenkinsConfigBuilder withStep(JenkinsStep step) {
        builders.append(step.getXmlConfig()).append("\n");
        return this;
    }

    public JenkinsConfigBuilder withProperty(JenkinsProperty property) {
        properties.append(property.getXmlConfig()).append("\n");
        return this;
    }

    public JenkinsConfigBuilder withTrigger(JenkinsTrigger trigger) {
        triggers.append(trigger.getXmlConfig()).append("\n");
        return this;
    }

    /**
     * The keys are inherited from BasicXmlConfigBuilder and name the ${...} placeholders of the
     * template. StrSubstitutor replaces each placeholder with its value, and a part with nothing
     * added becomes an empty string. build() does not clear the buffers, so calling it twice gives
     * the same XML, and further with* calls add to what is already there.
     */
    public String build() {
        Map<String, String> valuesMap = new HashMap<String, String>();
        valuesMap.put(GITHUB_CONFIG, scm.getXmlConfig());
        valuesMap.put(PROPERTIES, properties.toString());
        valuesMap.put(BUILDERS, builders.toString());
        valuesMap.put(TRIGGERS, triggers.toString());

        return new StrSubstitutor(valuesMap).replace(getResourceAsString(BYOC_BASIC_TEMPLATE_XML));
    }
}
