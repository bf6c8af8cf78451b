package com.wellerix.cpx.server.api.utils;

/**
 * Checked exception of the server. The error code is the HTTP status the caller answers with.
 */
public class CpxServerException extends Exception {
  private final int errorCode;

  public CpxServerException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
