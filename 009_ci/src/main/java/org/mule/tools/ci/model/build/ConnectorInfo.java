/*
 * Holds the name and version from the connector config's connectorInfo object as Gson reads them;
 * a missing key leaves its field null.
 */
package org.mule.tools.ci.model.build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConnectorInfo {

  /**
   * Expose only matters when Gson is built to exclude unexposed fields.
   */
  @SerializedName("name")
  @Expose
  private String name;
  @SerializedName("version")
  @Expose
  private String version;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

}
