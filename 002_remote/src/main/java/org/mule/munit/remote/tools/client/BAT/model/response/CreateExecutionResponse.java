/*
 * A plain holder for the body returned when an execution is created. The JAX-RS entity reader
 * fills it in createExecution. It has only getters and setters, with no validation or derived
 * values.
 */
package org.mule.munit.remote.tools.client.BAT.model.response;

import java.util.Date;

public class CreateExecutionResponse {
  private boolean expose;
  private float statusCode;
  private int status;
  /**
   * The identifier that callers later pass to getExecution, getExecutionResult,
   * saveExecutionResult and setExecutionStatus.
   */
  private String executionId;
  private int executionNumber;
  private Date time;

  public boolean isExpose() {
    return expose;
  }

  public float getStatusCode() {
    return statusCode;
  }

  public int getStatus() {
    return status;
  }

  public String getExecutionId() {
    return executionId;
  }

  public int getExecutionNumber() {
    return executionNumber;
  }

  public Date getTime() {
    return time;
  }

  public void setExpose(boolean expose) {
    this.expose = expose;
  }

  public void setStatusCode(float statusCode) {
    this.statusCode = statusCode;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setExecutionId(String executionId) {
    this.executionId = executionId;
  }

  public void setExecutionNumber(int executionNumber) {
    this.executionNumber = executionNumber;
  }

  public void setTime(Date time) {
    this.time = time;
  }
}
