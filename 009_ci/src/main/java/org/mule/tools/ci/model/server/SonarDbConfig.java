/*
 * Holds the Sonar database connection settings from the server config's sonarDbConfig object,
 * bound by Gson, with a missing key left null.
 */
package org.mule.tools.ci.model.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SonarDbConfig {

  /**
   * The test config gives host and port only, without a JDBC scheme or a schema name.
   */
  @SerializedName("url")
  @Expose
  private String url;
  @SerializedName("schema")
  @Expose
  private String schema;
  @SerializedName("username")
  @Expose
  private String username;
  /**
   * An empty string and a missing key differ: the first is an empty password, the second leaves
   * the field null.
   */
  @SerializedName("password")
  @Expose
  private String password;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

}
