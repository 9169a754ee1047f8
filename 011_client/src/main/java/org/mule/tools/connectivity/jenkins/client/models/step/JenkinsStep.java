/*
 * Marks a JenkinsModel as a build step, adding no members.
 */
package org.mule.tools.connectivity.jenkins.client.models.step;

import org.mule.tools.connectivity.jenkins.client.models.JenkinsModel;

public interface JenkinsStep extends JenkinsModel {}
