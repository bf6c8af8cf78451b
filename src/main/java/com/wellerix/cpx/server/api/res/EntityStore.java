/*
 * Holds a static map of environments by name, filled once when the class loads with a single AWS
 * environment, cpx-dev-2, in us-west-2.
 */
package com.wellerix.cpx.server.api.res;

import com.wellerix.cpx.server.api.entities.EnvironmentEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EntityStore {

  public static Map<String, EnvironmentEntity> environmentMap;

  static {
    environmentMap = new HashMap<>();
    EnvironmentEntity environmentEntity = new EnvironmentEntity("cpx-dev-2");
    environmentEntity.setDescription("...");
    environmentEntity.setCloudPlatform("AWS");
    environmentEntity.setEnvironmentStatus("AVAILABLE");
    // Each region is a map with name and displayName keys.
    environmentEntity.setRegions(new ArrayList<Object>() {{
      add(new HashMap<String, String>() {{
        put("name", "us-west-2");
        put("displayName", "US West (Oregon)");
      }});
    }});
    environmentMap.put("cpx-dev-2", environmentEntity);
  }
}
