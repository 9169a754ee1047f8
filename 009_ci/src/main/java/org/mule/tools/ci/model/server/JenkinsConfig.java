/*
 * Reads the CI server's Jenkins and Sonar database settings from a JSON file with Gson; the URI
 * overload converts to a File and delegates to the File overload.
 */
package org.mule.tools.ci.model.server;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;

public class JenkinsConfig {

  @SerializedName("jenkins")
  @Expose
  private Jenkins jenkins;
  @SerializedName("sonarDbConfig")
  @Expose
  private SonarDbConfig sonarDbConfig;

  private JenkinsConfig() {

  }


  public static JenkinsConfig createConfig(File jsonFile) {
    Gson gson = new Gson();

    try (FileReader fileReader = new FileReader(jsonFile)) {
      // Keys absent from the JSON leave the matching field null, so callers should check before
      // use.
      return gson.fromJson(fileReader, JenkinsConfig.class);

    } catch (IOException e) {
      // Checked I/O failures, such as a missing file, become unchecked so callers need no throws
      // clause.
      throw new RuntimeException("Failed to create Model", e);
    }

  }

  public static JenkinsConfig createConfig(URI jsonPath) {
    File file = new File(jsonPath);

    return createConfig(file);
  }

  public Jenkins getJenkins() {
    return jenkins;
  }

  public void setJenkins(Jenkins jenkins) {
    this.jenkins = jenkins;
  }

  public SonarDbConfig getSonarDbConfig() {
    return sonarDbConfig;
  }

  public void setSonarDbConfig(SonarDbConfig sonarDbConfig) {
    this.sonarDbConfig = sonarDbConfig;
  }

}
