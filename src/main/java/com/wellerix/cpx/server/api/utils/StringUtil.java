package com.wellerix.cpx.server.api.utils;

public class StringUtil {

  /**
   * Removes every trailing "/" from the given URL. A null URL is returned as null.
   */
  public static String trimTrailingSlash(String url) {
    if (url == null) {
      return null;
    }
    String trimmed = url;
    while (trimmed.endsWith("/")) {
      trimmed = trimmed.substring(0, trimmed.length() - 1);
    }
    return trimmed;
  }
}
