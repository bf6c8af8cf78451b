package com.wellerix.cpx.server.api.res;

import com.wellerix.cpx.server.ComputeExperienceApp;
import com.wellerix.cpx.server.api.entities.ClusterEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds the cluster map from application properties, or from a fixed set outside the data-center
 * release.
 */
public class ClusterGetter {

  private Map<String, ClusterEntity> allClusters;
  private static final String DATA_CENTER = "data-center";
  private static final Logger LOGGER = Logger.getLogger(ClusterGetter.class.getName());
  private String environmentName;

  public ClusterGetter(String environmentName) {
    this.environmentName = environmentName;
  }

  /**
   * Fetch all clusters, either from the supplied properties file or from a fixed set
   */
  public Map<String, ClusterEntity> fetchClustersInfo() {
    // Each call replaces allClusters with a newly built map.
    fetchClustersInfoUtil();      // Populate allClusters
    return allClusters;
  }

  /**
   * Utility method for fetching cluster info
   */
  private void fetchClustersInfoUtil() {
    String releaseLabel = ComputeExperienceApp.properties.getProperty("release.label");
    // "release.label" must be set; a null value throws here.
    if (releaseLabel.equals(DATA_CENTER)) {
      /**
       * If it is data center then we fetch the cluster name and provisioner name using the
       * properties file
       */

      String provisionerName = ComputeExperienceApp.properties
          .getProperty("provisioner.name");
      String provisionerCluster = ComputeExperienceApp.properties
          .getProperty("provisioner.cluster.name");
      // If either property is missing, a single placeholder cluster "cl1" is used instead.
      if (provisionerCluster == null || provisionerName == null) {
        LOGGER.error("Cluster name not found in the properties file. Using fake cluster name");
        allClusters = new HashMap<String, ClusterEntity>() {{
          put("cl1", new ClusterEntity("cl1", "cl1"));
        }};
        return;
      }
      // The configured cluster name is used as the map key and as both constructor arguments.
      allClusters = new LinkedHashMap<String, ClusterEntity>() {{
        put(provisionerCluster,
            new ClusterEntity(provisionerCluster, provisionerCluster));
      }};
    } else {
      // Any other release label gets these two fixed clusters. LinkedHashMap keeps them in
      // insertion order.
      allClusters = new LinkedHashMap<String, ClusterEntity>() {{
        put("liftie-mlx-cl1", new ClusterEntity("liftie-mlx-cl1", "cl1"));
        put("liftie-mlx-cl2", new ClusterEntity("liftie-mlx-cl2", "cl2"));
      }};
    }
  }

}
