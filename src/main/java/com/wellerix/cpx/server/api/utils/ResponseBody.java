/*
 * Holds one message string for a JSON reply. Two bodies are equal exactly when their messages are
 * equal, including two null messages, and hashCode is built from the same message.
 */
package com.wellerix.cpx.server.api.utils;

import java.util.Objects;

/**
 * JSON body of every ResponseStatus reply: {"message": ...}.
 */
public class ResponseBody {
  private String message;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ResponseBody that = (ResponseBody) o;
    return Objects.equals(message, that.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(message);
  }

  @Override
  public String toString() {
    return "{\"message\":\"" + message + "\"}";
  }
}
