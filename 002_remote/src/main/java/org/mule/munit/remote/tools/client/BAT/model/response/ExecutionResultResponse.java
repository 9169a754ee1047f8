/*
 * Holds the RunMessage list that getExecutionResult parses from JSON with Gson into data.
 */
package org.mule.munit.remote.tools.client.BAT.model.response;

import java.util.List;

import org.mule.munit.common.protocol.message.RunMessage;

public class ExecutionResultResponse {
  private List<RunMessage> data;

  public List<RunMessage> getData() {
    return data;
  }

  public void setData(List<RunMessage> data) {
    this.data = data;
  }
}
