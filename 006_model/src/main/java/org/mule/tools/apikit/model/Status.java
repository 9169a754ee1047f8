package org.mule.tools.apikit.model;

/**
 * An enum to refer to the process status.
 */
public enum Status {
  /**
   * There was a failure in the process of the particular element.
   */
  FAILED,

  /**
   * Everything ran as expected.
   */
  SUCCESS,

  /**
   * Some problems were presented in the specific element being analyzed.
   */
  SUCCESS_WITH_ERRORS;
}
