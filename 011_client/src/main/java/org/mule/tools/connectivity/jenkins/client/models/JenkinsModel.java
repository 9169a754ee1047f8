/*
 * Contract for models that render themselves as a fragment of Jenkins job configuration XML.
 */
package org.mule.tools.connectivity.jenkins.client.models;

public interface JenkinsModel {

    String getXmlConfig();
}
