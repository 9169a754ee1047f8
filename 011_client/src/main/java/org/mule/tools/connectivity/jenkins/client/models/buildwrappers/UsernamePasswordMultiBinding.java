/*
 * Renders one credentials-binding entry that exposes a username/password credential as two
 * variables, one for each part; it can be nested inside Bindings, which joins such entries.
 */
package org.mule.tools.connectivity.jenkins.client.models.buildwrappers;

public class UsernamePasswordMultiBinding implements BuildWrapper {

    private String credentialsId;
    private String usernameVariable;
    private String passwordVariable;

    public UsernamePasswordMultiBinding(String credentialsId, String usernameVariable, String passwordVariable) {
        this.credentialsId = credentialsId;
        this.usernameVariable = usernameVariable;
        this.passwordVariable = passwordVariable;
    }

    @Override
    public String getXmlConfig() {
        // This fragment has no line breaks, only space indentation between elements; any null
        // field is concatenated as the text "null".
        return "   <org.jenkinsci.plugins.credentialsbinding.impl.UsernamePasswordMultiBinding>" +
               "    <credentialsId>" + credentialsId +"</credentialsId>" +
               "    <usernameVariable>" + usernameVariable + "</usernameVariable>" +
               "    <passwordVariable>" + passwordVariable + "</passwordVariable>" +
               "</org.jenkinsci.plugins.credentialsbinding.impl.UsernamePasswordMultiBinding>";

    }
}
