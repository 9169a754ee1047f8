/*
 * A checked exception for failures while parsing an entity model; every constructor passes its
 * arguments unchanged to the matching Exception constructor.
 */
package org.mule.tools.apikit.odata.model.manager.exception;

public class EntityModelParsingException extends Exception {

  /**
   * Fixes the serialization identity so serialized instances stay readable after the class
   * changes.
   */
  private static final long serialVersionUID = -2426059748270670507L;

  public EntityModelParsingException() {
    super();
  }

  public EntityModelParsingException(String message) {
    super(message);
  }

  public EntityModelParsingException(Throwable throwable) {
    super(throwable);
  }

  public EntityModelParsingException(String message, Throwable throwable) {
    super(message, throwable);
  }

  /**
   * Passing false for either flag disables suppressed exceptions or stack trace capture.
   */
  public EntityModelParsingException(String message, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
    super(message, throwable, enableSuppression, writableStackTrace);
  }
}
