/*
 * Holds the Jenkins server address and account details read from the jenkins object of the server
 * config. Gson fills the fields by their serialized names and leaves any missing key null.
 */
package org.mule.tools.ci.model.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Jenkins {

  @SerializedName("url")
  @Expose
  private String url;
  @SerializedName("user")
  @Expose
  private String user;
  @SerializedName("email")
  @Expose
  private String email;
  /**
   * Stored as plain text, exactly as read from the JSON file.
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

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

}
