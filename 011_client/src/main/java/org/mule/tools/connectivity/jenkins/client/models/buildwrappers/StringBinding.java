/*
 * Renders one credentials-binding entry that exposes a stored secret-text credential through a
 * named variable.
 */
package org.mule.tools.connectivity.jenkins.client.models.buildwrappers;

public class StringBinding implements BuildWrapper {

    private String credentialsId;
    private String text;

    public StringBinding(String credentialsId, String text) {
        this.credentialsId = credentialsId;
        this.text = text;
    }

    @Override
    public String getXmlConfig() {
        // Both fields are concatenated as given, so a null prints as the text "null" in the XML.
        return "   <org.jenkinsci.plugins.credentialsbinding.impl.StringBinding>\n" +
               "    <credentialsId>" + credentialsId +"</credentialsId>\n" +
               "    <variable>" + text + "</variable>\n" +
               "</org.jenkinsci.plugins.credentialsbinding.impl.StringBinding>";
    }
}
