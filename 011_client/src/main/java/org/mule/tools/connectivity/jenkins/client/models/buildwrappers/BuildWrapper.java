/*
 * Marker type for models that act as job build wrappers; it adds no methods.
 */
package org.mule.tools.connectivity.jenkins.client.models.buildwrappers;

import org.mule.tools.connectivity.jenkins.client.models.JenkinsModel;

public interface BuildWrapper extends JenkinsModel
{

}
