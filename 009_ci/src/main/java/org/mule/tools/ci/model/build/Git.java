/*
 * Holds the repository and branch from the connector config's git object; each is kept exactly as
 * written, and a missing key leaves its field null.
 */
package org.mule.tools.ci.model.build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Git {

  /**
   * The test config gives an SSH-style address here, not an HTTP URL.
   */
  @SerializedName("repository")
  @Expose
  private String repository;
  @SerializedName("branch")
  @Expose
  private String branch;

  public String getRepository() {
    return repository;
  }

  public void setRepository(String repository) {
    this.repository = repository;
  }

  public String getBranch() {
    return branch;
  }

  public void setBranch(String branch) {
    this.branch = branch;
  }

}
