/*
 * Mutable bean holding one Project, exposed through a plain getter and setter.
 */
package org.mule.tools.connectivity.sonar.client.rest.model;

public class Component {
	Project component;

	public Project getComponent() {
		return component;
	}

	public void setComponent(Project component) {
		this.component = component;
	}
	
	
}
