/*
 * Keeps the trust store, key store and SSL flag settings in static fields, so every setter changes
 * one process-wide value and every getter reads it. The object returned by getInstance holds no
 * state of its own and is the same on each call. Values are null, and SSL is off, until something
 * sets them.
 */
package com.wellerix.cpx.server.api.utils;

/**
 * Static holder of the SSL settings that ComputeExperienceApp reads from the webapp properties and
 * the credential store. SSL stays disabled until they are set.
 */
public class WebappCredentials {
  private static final WebappCredentials INSTANCE = new WebappCredentials();

  private static String trustStorePath;
  private static String trustStorePasswd;
  private static String keyStoreType;
  private static String keyStorePath;
  private static String keyStorePasswd;
  /**
   * Stays false until setSslEnabled is called; nothing here derives it from the store settings.
   */
  private static boolean sslEnabled = false;

  public static WebappCredentials getInstance() {
    return INSTANCE;
  }

  public static String getTrustStorePath() {
    return trustStorePath;
  }

  public static void setTrustStorePath(String path) {
    trustStorePath = path;
  }

  public static String getTrustStorePasswd() {
    return trustStorePasswd;
  }

  public static void setTrustStorePasswd(String passwd) {
    trustStorePasswd = passwd;
  }

  public static String getKeyStoreType() {
    return keyStoreType;
  }

  public static void setKeyStoreType(String type) {
    keyStoreType = type;
  }

  public static String getKeyStorePath() {
    return keyStorePath;
  }

  public static void setKeyStorePath(String path) {
    keyStorePath = path;
  }

  public static void setKeyStorePasswd(String passwd) {
    keyStorePasswd = passwd;
  }

  public static boolean isSslEnabled() {
    return sslEnabled;
  }

  public static void setSslEnabled(boolean enabled) {
    sslEnabled = enabled;
  }
}
