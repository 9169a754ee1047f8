/*
 * Holds one row read from resource_index: its key as the name, its resource id and name size; each
 * setter returns this instance so calls can be chained.
 */
package org.mule.tools.connectivity.sonar.client.database.model;

public class Project {

	private String name="";
	
	/**
	 * Starts as null, unlike the two strings, which start empty until set.
	 */
	private Integer nameSize;
	
	private String resourceId="";

	public String getResourceId() {
		return resourceId;
	}

	public Project setResourceId(String resourceId) {
		this.resourceId = resourceId;
		return this;
	}

	public String getName() {
		return name;
	}

	public Project setName(String name) {
		this.name = name;
		return this;
	}

	public Integer getNameSize() {
		return nameSize;
	}

	public Project setNameSize(Integer nameSize) {
		this.nameSize = nameSize;
		return this;
	}
	
	
	
}
