/*
 * Marker type for models used as job publishers; it adds no methods.
 */
package org.mule.tools.connectivity.jenkins.client.models.publishers;

import org.mule.tools.connectivity.jenkins.client.models.JenkinsModel;

public interface JenkinsPublisher extends JenkinsModel {
}
