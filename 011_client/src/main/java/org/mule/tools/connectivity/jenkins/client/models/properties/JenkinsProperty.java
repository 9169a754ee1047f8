/*
 * Marker type for models used as job properties; it adds no methods.
 */
package org.mule.tools.connectivity.jenkins.client.models.properties;

import org.mule.tools.connectivity.jenkins.client.models.JenkinsModel;

public interface JenkinsProperty extends JenkinsModel {
}
