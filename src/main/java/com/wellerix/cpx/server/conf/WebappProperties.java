/*
 * Reads conf/webapp.properties into a string map on the first getInstance call and hands out that
 * same instance afterwards. Kerberos readiness is judged only from the
 * queuemanager_webapp_service_principal entry.
 */
package com.wellerix.cpx.server.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Singleton holding the webapp properties, loaded once from conf/webapp.properties relative to the
 * working directory. The properties passed to getInstance are not read.
 */
public class WebappProperties {
  private static final Logger LOGGER = Logger.getLogger(WebappProperties.class.getName());
  private static final String WEBAPP_PROPERTIES_FILE_PATH = "conf/webapp.properties";
  /**
   * Created lazily inside the synchronized getInstance, so concurrent first calls build it only
   * once.
   */
  private static WebappProperties instance;

  private Map<String, String> properties;

  private WebappProperties() {
    Properties loaded = new Properties();
    try (InputStream in = new FileInputStream(WEBAPP_PROPERTIES_FILE_PATH)) {
      loaded.load(in);
      // The map is assigned only after load succeeds, so a failed read leaves properties null
      // rather than partly filled. The instance is still cached, and the file is never read again.
      properties = new HashMap<>();
      for (String name : loaded.stringPropertyNames()) {
        properties.put(name, loaded.getProperty(name));
      }
      LOGGER.info("Loaded webapp.properties from " + WEBAPP_PROPERTIES_FILE_PATH);
    } catch (IOException e) {
      LOGGER.warn("Couldn't read webapp.properties from " + WEBAPP_PROPERTIES_FILE_PATH);
    }
  }

  public static synchronized WebappProperties getInstance(Properties cpxProperties) {
    if (instance == null) {
      instance = new WebappProperties();
    }
    return instance;
  }

  /**
   * Returns null when webapp.properties could not be read.
   */
  public Map<String, String> getProperties() {
    return properties;
  }

  public boolean hasRequiredKerberosProperties() {
    if (properties == null) {
      return false;
    }
    // A missing key and an empty value both give false.
    String principal = properties.get("queuemanager_webapp_service_principal");
    return principal != null && !principal.isEmpty();
  }
}
