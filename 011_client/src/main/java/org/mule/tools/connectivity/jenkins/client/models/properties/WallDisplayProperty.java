/*
 * Job property emitting a fixed, self-closing wall display plugin element with no settings.
 */
package org.mule.tools.connectivity.jenkins.client.models.properties;

public class WallDisplayProperty  implements JenkinsProperty {

    @Override
    public String getXmlConfig() {
        return  "<de.pellepelster.jenkins.walldisplay.WallDisplayJobProperty plugin=\"jenkinswalldisplay@0.6.30\"/>";
    }
}
