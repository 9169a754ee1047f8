/*
 * Holds a layer file's apis list, which starts empty so that a file without apis yields no APIs.
 */
package org.mule.tools.maven.anypoint.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer file: the APIs to deploy.
 */
public class Layer {

    private List<API> apis = new ArrayList<>();

    public List<API> getApis() {
        return apis;
    }

    public void setApis(List<API> apis) {
        this.apis = apis;
    }
}
