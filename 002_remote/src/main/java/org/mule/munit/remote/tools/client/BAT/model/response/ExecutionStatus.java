/*
 * Execution states; setExecutionStatus sends the chosen constant's name as status.
 */
package org.mule.munit.remote.tools.client.BAT.model.response;

public enum ExecutionStatus {
  STARTED, DISPATCHED, PENDING, ENDED, ERROR, CANCELED, DISPATCH_FAILED, RUNNING
}
