package com.wellerix.cpx.server.conf;

/**
 * Credentials of the cluster manager's internal user, taken from the environment variables
 * CM_USER and CM_PASSWORD.
 */
public class CMInternalUserCredentials {
  private final String cmUser;
  private final String cmPassword;

  private CMInternalUserCredentials(String cmUser, String cmPassword) {
    this.cmUser = cmUser;
    this.cmPassword = cmPassword;
  }

  /**
   * Returns null when either environment variable is missing.
   */
  public static CMInternalUserCredentials getInstance() {
    String user = System.getenv("CM_USER");
    String password = System.getenv("CM_PASSWORD");
    if (user == null || password == null) {
      return null;
    }
    return new CMInternalUserCredentials(user, password);
  }

  public String getCmUser() {
    return cmUser;
  }

  public String getCmPassword() {
    return cmPassword;
  }
}
