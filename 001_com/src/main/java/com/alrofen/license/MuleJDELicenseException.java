/*
 * Checked exception for license generation failures; its message becomes the "error" entry of the
 * result map.
 */
package com.alrofen.license;

public class MuleJDELicenseException extends Exception {

  private static final long serialVersionUID = 5696337033056603043L;

  public MuleJDELicenseException() {
    super();
  }

  public MuleJDELicenseException(String msg) {
    super(msg);
  }

  /**
   * Keeps the underlying failure as the cause, while only the message is reported to callers.
   */
  public MuleJDELicenseException(String msg, Exception ex) {
    super(msg, ex);
  }
}
