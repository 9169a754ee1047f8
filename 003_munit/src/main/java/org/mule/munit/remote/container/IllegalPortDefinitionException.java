package org.mule.munit.remote.container;

/**
 * MUnit exception for handling the case where the user defines a port that's outside the valid range.
 */
public class IllegalPortDefinitionException extends Exception {

  /**
   * The message is the only detail kept; no cause exception is attached.
   */
  public IllegalPortDefinitionException(String message) {
    super(message);
  }

}
