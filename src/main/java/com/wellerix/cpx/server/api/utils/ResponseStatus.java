/*
 * Pairs a status code with a ResponseBody that carries a message, with equality and hashing over
 * both.
 */
package com.wellerix.cpx.server.api.utils;

import java.util.Objects;

public class ResponseStatus {
  private int statusCode;
  /**
   * Each instance gets its own body so the constructor can set the message. Equality goes through
   * Objects.equals, so it depends on ResponseBody's equals.
   */
  private ResponseBody responseBody = new ResponseBody();

  public ResponseStatus(int statusCode,
      String message) {
    this.statusCode = statusCode;
    this.responseBody.setMessage(message);
  }

  public int getStatusCode() {
    return statusCode;
  }

  public ResponseBody getResponseBody() {
    return responseBody;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ResponseStatus that = (ResponseStatus) o;
    return statusCode == that.statusCode &&
        Objects.equals(responseBody, that.responseBody);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode, responseBody);
  }
}
