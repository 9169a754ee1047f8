/*
 * Loads a connector's build settings from a JSON file into an object by Gson reflection, then
 * exposes them through getters and setters. Callers start from either createConfig overload; the
 * URI form turns its path into a File and hands off to the File form, which does the parsing. Keys
 * missing from the JSON keep the field initializers' defaults.
 */
package org.mule.tools.ci.model.build;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ConnectorConfig {


  @SerializedName("git")
  @Expose
  private Git git;
  @SerializedName("connectorInfo")
  @Expose
  private ConnectorInfo connectorInfo;
  @SerializedName("ownerInfo")
  @Expose
  private OwnerInfo ownerInfo;
  @SerializedName("steps")
  @Expose
  private List<Step> steps = new ArrayList<Step>();
  @SerializedName("testingConfiguration")
  @Expose
  private String testingConfiguration;
  @SerializedName("minMuleVersion")
  @Expose
  private String minMuleVersion = "3.5.0";
  @SerializedName("cloudhubEnabled")
  @Expose
  private boolean cloudhubEnabled = true;

  private ConnectorConfig() {

  }

  /**
   * The URI must be an absolute file: URI, or the File constructor throws
   * IllegalArgumentException.
   */
  public static ConnectorConfig createConfig(URI jsonPath) {
    File file = new File(jsonPath);

    return createConfig(file);
  }

  public static ConnectorConfig createConfig(File jsonFile) {
    Gson gson = new Gson();

    // The reader is closed even when parsing fails; a missing file arrives as an IOException and
    // is wrapped, while Gson's unchecked parse errors pass through unwrapped.
    try (FileReader fileReader = new FileReader(jsonFile)) {
      return gson.fromJson(fileReader, ConnectorConfig.class);

    } catch (IOException e) {
      throw new RuntimeException("Failed to create Model", e);
    }
  }

  public Git getGit() {
    return git;
  }

  public void setGit(Git git) {
    this.git = git;
  }

  public ConnectorInfo getConnectorInfo() {
    return connectorInfo;
  }

  public void setConnectorInfo(ConnectorInfo connectorInfo) {
    this.connectorInfo = connectorInfo;
  }

  public OwnerInfo getOwnerInfo() {
    return ownerInfo;
  }

  public void setOwnerInfo(OwnerInfo ownerInfo) {
    this.ownerInfo = ownerInfo;
  }

  public List<Step> getSteps() {
    return steps;
  }

  public void setSteps(List<Step> steps) {
    this.steps = steps;
  }

  public String getTestingConfiguration() {
    return testingConfiguration;
  }

  public void setTestingConfiguration(String testingConfiguration) {
    this.testingConfiguration = testingConfiguration;
  }

  public String getMinMuleVersion() {
    return minMuleVersion;
  }

  public void setMinMuleVersion(String minMuleVersion) {
    this.minMuleVersion = minMuleVersion;
  }

  public Boolean getCloudhubEnabled() {
    return cloudhubEnabled;
  }

  /**
   * Must not be null: unboxing into the primitive field throws NullPointerException.
   */
  public void setCloudhubEnabled(Boolean cloudhubEnabled) {
    this.cloudhubEnabled = cloudhubEnabled;
  }

}
