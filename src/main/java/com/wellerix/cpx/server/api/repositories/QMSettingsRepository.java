/*
 * Exposes webapp properties whose keys begin with the queue-manager settings prefix as a list of
 * setting entities. A static Properties object is handed to WebappProperties.getInstance when the
 * class loads, and getQMSettings reads the map from that instance on each call. The init-complete
 * guard returns null before any parsing, and any parsing failure is rethrown as a
 * CpxServerException with a 500 code.
 */
package com.wellerix.cpx.server.api.repositories;

import com.wellerix.cpx.server.api.entities.resource_entities.QMSettingsEntity;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.conf.WebappProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class QMSettingsRepository {
  /**
   * Public and static, so shared by all instances; it is passed once, at class load, to the webapp
   * properties instance.
   */
  public static final Properties properties = new Properties();
  private static WebappProperties webAppPropsInstance = WebappProperties
      .getInstance(properties);

  private static final Logger LOGGER = Logger
      .getLogger(QMSettingsRepository.class.getName());

  private static final String CLUSTER_NOT_INIT = "Cluster env not initialized. Please check logs.";
  private static final String QM_SETTINGS_PREFIX = "queuemanager_setting";

  public List<QMSettingsEntity> getQMSettings() throws CpxServerException {
    LOGGER.info("Getting QMSettings from webapp.properties");
    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }
    try {
      return parseQMSettings();
    } catch (Exception e) {
      LOGGER.error("Get QM Settings operation failed");
      LOGGER.error("Error message: " + e.getMessage());
      throw new CpxServerException(
          "Failed to get QMSettings. Error: " + e.getMessage(), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  private List<QMSettingsEntity> parseQMSettings() {
    List<QMSettingsEntity> qmSettings = new ArrayList<>();
    // A null properties map yields an empty list, not null.
    if (webAppPropsInstance.getProperties() != null) {
      Map<String, String> webAppProps = webAppPropsInstance.getProperties();
      for (String config : webAppProps.keySet()) {
        // Only the prefix is matched, and the full key, prefix included, is passed to the entity
        // with its value.
        if (config.startsWith(QM_SETTINGS_PREFIX)) {
          QMSettingsEntity qmSetting = new QMSettingsEntity(config,
              webAppProps.get(config));
          qmSettings.add(qmSetting);
        }
      }
    }
    return qmSettings;
  }
}
