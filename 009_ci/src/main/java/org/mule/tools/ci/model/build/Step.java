package org.mule.tools.ci.model.build;

import java.util.Map;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds one build step of the connector config: a type, a value, and an optional map of extra
 * settings, all bound by Gson.
 */
public class Step {

  /**
   * Type is a free string; the test config mixes cases and kinds such as Maven, shell, gradle and
   * credentials.
   */
  @SerializedName("type")
  @Expose
  private String type;
  @SerializedName("value")
  @Expose
  private String value;
  /**
   * Null when a step has no properties object, so callers must check for null before looking up
   * keys.
   */
  @SerializedName("properties")
  @Expose
  private Map<String, String> properties;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, String> properties) {
    this.properties = properties;
  }

}
