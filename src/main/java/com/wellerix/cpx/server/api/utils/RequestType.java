package com.wellerix.cpx.server.api.utils;

/**
 * enum to hold the request types to different APIs
 */

public enum RequestType {
  /**
   * Each constant's type string is identical to its name.
   */
  POST("POST"),
  PUT("PUT"),
  DELETE("DELETE"),
  PUT_SCHEDULER_CONFIGS("PUT_SCHEDULER_CONFIGS");

  public String type;

  RequestType(String type) {
    this.type = type;
  }
}
