/*
 * Marks a JenkinsModel as a job trigger, adding no members.
 */
package org.mule.tools.connectivity.jenkins.client.models.triggers;

import org.mule.tools.connectivity.jenkins.client.models.JenkinsModel;

public interface JenkinsTrigger extends JenkinsModel {

}
