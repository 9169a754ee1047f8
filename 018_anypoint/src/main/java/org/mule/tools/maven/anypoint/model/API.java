/*
 * Holds one entry of a layer file's apis list, through getters and setters whose names match the
 * entry's keys (name, project, muleVersion, workers, workerType, properties), as the deploy test's
 * layer file shows.
 */
package org.mule.tools.maven.anypoint.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One API of a layer file: the application name, the Maven project (by name) that builds it, and
 * its CloudHub settings.
 */
public class API {

    private String name;
    private String project;
    private String muleVersion;
    /**
     * Integer rather than int, so an entry without workers stays null instead of 0.
     */
    private Integer workers;
    private String workerType;
    /**
     * Starts empty, so an entry without properties gives an empty map; the getter hands out this
     * map itself.
     */
    private Map<String, String> properties = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getMuleVersion() {
        return muleVersion;
    }

    public void setMuleVersion(String muleVersion) {
        this.muleVersion = muleVersion;
    }

    public Integer getWorkers() {
        return workers;
    }

    public void setWorkers(Integer workers) {
        this.workers = workers;
    }

    public String getWorkerType() {
        return workerType;
    }

    public void setWorkerType(String workerType) {
        this.workerType = workerType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
