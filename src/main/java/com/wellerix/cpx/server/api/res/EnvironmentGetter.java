/*
 * Chooses which environment map to return from the application's loaded properties. For the
 * release label "data-center" it builds a new one-entry map keyed by the configured environment
 * name, or a single "dev" entry when no name is set. Any other label returns
 * EntityStore.environmentMap.
 */
package com.wellerix.cpx.server.api.res;

import com.wellerix.cpx.server.ComputeExperienceApp;
import com.wellerix.cpx.server.api.entities.EnvironmentEntity;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Contains the 'environment information' for Data Center and Public Cloud
 */
public class EnvironmentGetter {

  private Map<String, EnvironmentEntity> environmentInfo = new HashMap<>();

  private static final Logger LOGGER = Logger.getLogger(EnvironmentGetter.class.getName());

  private static final String DATA_CENTER = "data-center";

  public Map<String, EnvironmentEntity> fetchEnvironmentsInfo() {
    String releaseLabel = ComputeExperienceApp.properties.getProperty("release.label");
    // Only the exact, case-sensitive label "data-center" takes the local branch.
    if (releaseLabel.equals(DATA_CENTER)) {
      String envName = ComputeExperienceApp.properties.getProperty("environment.name");
      if (envName == null) {
        LOGGER.error("Environment name not found in the properties file. Using fake data");
        // show a hardcoded value
        return new HashMap<String, EnvironmentEntity>() {{
          put("dev", new EnvironmentEntity("dev"));
        }};
      } else {
        return new HashMap<String, EnvironmentEntity>() {{
          put(envName, new EnvironmentEntity(envName));
        }};
      }
    } else {
      // The field is pointed at the shared map itself, so callers receive and can change that same
      // map.
      environmentInfo = EntityStore.environmentMap;
    }
    return environmentInfo;
  }
}
