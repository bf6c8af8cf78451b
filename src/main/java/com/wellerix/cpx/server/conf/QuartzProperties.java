package com.wellerix.cpx.server.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Externally supplied Quartz settings from conf/quartz.properties, relative to the working
 * directory.
 */
public class QuartzProperties {
  private static final String QUARTZ_PROPERTIES_FILE_PATH = "conf/quartz.properties";

  /**
   * Returns null when the file does not exist.
   */
  public Map<String, String> getQuartzProperties() throws IOException {
    File file = new File(QUARTZ_PROPERTIES_FILE_PATH);
    if (!file.exists()) {
      return null;
    }
    Properties loaded = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      loaded.load(in);
    }
    Map<String, String> quartzProperties = new HashMap<>();
    for (String name : loaded.stringPropertyNames()) {
      quartzProperties.put(name, loaded.getProperty(name));
    }
    return quartzProperties;
  }
}
