package org.mule.tools.ci.model.build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds the owner's first name, last name and email from the connector config's ownerInfo object,
 * bound by Gson and left null for missing keys.
 */
public class OwnerInfo {

  @SerializedName("name")
  @Expose
  private String name;
  /**
   * The JSON key is all lower case, lastname, even though the accessors are camel-cased.
   */
  @SerializedName("lastname")
  @Expose
  private String lastname;
  @SerializedName("email")
  @Expose
  private String email;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLastname() {
    return lastname;
  }

  public void setLastname(String lastname) {
    this.lastname = lastname;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

}
