/*
 * Builds and caches the cluster entity for a data-center release from web app properties, then
 * serves it to callers and reports service health. initializeCluster reads the configured cluster
 * id, URL lists and service names, probes the comma-separated ResourceManager and Cloudera Manager
 * URLs for the active one, stores the entity, then runs InitHandler setup, the placement-rule
 * upgrade and scheduling-rule setup before marking init complete. getAllClusters and getCluster
 * retry initialization while it is incomplete and return null on failure. The cache, the
 * completion flag and the release flag are static, so every instance shares them and each new
 * instance resets the release flag and properties instance.
 */
package com.wellerix.cpx.server.api.repositories;

import com.wellerix.cpx.server.ComputeExperienceApp;
import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.res.ClusterGetter;
import com.wellerix.cpx.server.api.res.ConfigServiceConnector;
import com.wellerix.cpx.server.api.res.YarnRMConnector;
import com.wellerix.cpx.server.api.utils.CommonUtils;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.HttpClientInstance;
import com.wellerix.cpx.server.api.utils.ResponseStatus;
import com.wellerix.cpx.server.conf.CMInternalUserCredentials;
import com.wellerix.cpx.server.conf.WebappProperties;
import com.sun.jersey.api.client.ClientResponse;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class ClusterRepository {

  private HttpClientInstance clientInstance = new HttpClientInstance();
  private ClusterGetter clusterGetter;
  private CMInternalUserCredentials cmInternalUserCredentials;

  /**
   * Keyed by cluster id. initializeCluster adds to it and clears it when a required property is
   * missing; getClustersUtil replaces it outside data-center releases.
   */
  private static Map<String, ClusterEntity> clusters = new HashMap<>();
  /**
   * Set true only as the last step of initializeCluster, so an early return or any exception
   * leaves it false and the next getAllClusters or getCluster call retries.
   */
  private static boolean initComplete = false;
  private static final Logger LOGGER = Logger.getLogger(ClusterRepository.class.getName());

  private InitHandler initHandler;
  public static final Properties properties = new Properties();
  private static WebappProperties webAppPropsInstance;

  private static boolean isDataCenterRelease = true;
  /**
   * Read once when the class loads; only the value "data-center" makes initializeCluster proceed.
   */
  private static String releaseLabel = ComputeExperienceApp.properties.getProperty("release.label");

  private static final String COMMA_DLMTR = ",";
  private static final String CLUSTER_NOT_INIT = "Cluster env not initialized. Please check logs.";

  /**
   * Empty unless CMInternalUserCredentials supplies values; empty values stop initialization when
   * more than one CM URL is configured.
   */
  private String cmUser = "";
  private String cmPassword = "";

  public ClusterRepository(String environmentName) {
    clusterGetter = new ClusterGetter(environmentName);
    initHandler = new InitHandler();

    isDataCenterRelease = (releaseLabel.equals("data-center"));
    webAppPropsInstance = WebappProperties.getInstance(properties);

    cmInternalUserCredentials = CMInternalUserCredentials.getInstance();

    if (cmInternalUserCredentials != null && cmInternalUserCredentials.getCmUser() != null) {
      cmUser = cmInternalUserCredentials.getCmUser();
    }
    if (cmInternalUserCredentials != null && cmInternalUserCredentials.getCmPassword() != null) {
      cmPassword = cmInternalUserCredentials.getCmPassword();
    }
  }

  public static boolean isInitComplete() {
    return initComplete;
  }

  /**
   * In data-center releases this returns the cache, or null before init completes; otherwise it
   * refetches through clusterGetter on each call and replaces the shared cache.
   */
  private Map<String, ClusterEntity> getClustersUtil() {

    if (isDataCenterRelease) {
      if (!initComplete) {
        LOGGER.warn(CLUSTER_NOT_INIT);
        return null;
      }
    } else {
      clusters = clusterGetter.fetchClustersInfo();
    }

    return clusters;
  }

  public Map<String, List<ClusterEntity>> getAllClusters() {

    if (!initComplete) {
      try {
        LOGGER.info("Init previously incomplete, attempting to re-initialize.");
        initializeCluster();
      } catch (CpxServerException e) {
        LOGGER.error("Initialization failed. Error: " + e.getMessage());
        return null;
      }

      // initializeCluster can return normally without finishing (no active RM found), so the flag
      // is checked again.
      if (!initComplete) {
        LOGGER.warn(CLUSTER_NOT_INIT);
        return null;
      }
    }

    // Returns a new map whose single "clusters" key lists every cached entity.
    return new HashMap<String, List<ClusterEntity>>() {{
      put("clusters", new ArrayList<ClusterEntity>(clusters.values()));
    }};
  }

  public ClusterEntity getCluster(String clusterId) {

    if (!initComplete) {
      try {
        LOGGER.info("Init previously incomplete, attempting to re-initialize.");
        initializeCluster();
      } catch (CpxServerException e) {
        LOGGER.error("Initialization failed. Error: " + e.getMessage());
        return null;
      }

      if (!initComplete) {
        LOGGER.warn(CLUSTER_NOT_INIT);
        return null;
      }
    }

    // An unknown id is logged and yields null, the same result as a failed init.
    ClusterEntity clusterInfo = clusters.get(clusterId);

    if (clusterInfo == null) {
      LOGGER.error("Cluster not found for clusterId " + clusterId);
      return null;
    }

    return clusterInfo;
  }

  /**
   * Steps run in order: release check, property validation, RM probe, CM probe, caching,
   * InitHandler init, placement-rule upgrade, scheduling rules. A failure in one step stops the
   * steps after it.
   */
  public void initializeCluster() throws CpxServerException {

    Map<String, String> webAppProperties = null;
    if (webAppPropsInstance.getProperties() != null) {
      webAppProperties = webAppPropsInstance.getProperties();
    }

    LOGGER.info("************       Initialize cluster repository   *************");
    // Outside data-center releases this throws with the 404 reason phrase and code.
    if (!isDataCenterRelease) {
      throw new CpxServerException(Response.Status.NOT_FOUND.getReasonPhrase()
          , Response.Status.NOT_FOUND.getStatusCode());
    }

    ClusterEntity cluster = new ClusterEntity();
    String rmUrl = "";
    String cmUrl = "";
    String clusterId = "";

    // With no properties the URL strings stay empty, and the split below yields one empty entry.
    if (webAppProperties != null) {

      clusterId = webAppProperties.get("queuemanager_clusterId");
      rmUrl = webAppProperties.get("yarn_rm_urls_list");
      cmUrl = webAppProperties.get("cm_servers_list");
      String yarnServiceName = webAppProperties.get("yarn_service_name");
      String rmRoleConfigGroup = webAppProperties.get("yarn_rm_role_group_name");
      String qmServiceName = webAppProperties.get("queuemanager_service_name");
      String qmRoleConfigGroup = webAppProperties.get("queuemanager_role_group_name");

      LOGGER.info("clusterId : " + clusterId
          + ", rmUrl : " + rmUrl
          + ", provisionerUrl : " + cmUrl
          + ", yarnServiceName : " + yarnServiceName
          + ", rmRoleConfigGroup : " + rmRoleConfigGroup
          + ", qmServiceName : " + qmServiceName
          + ", qmRoleConfigGroup : " + qmRoleConfigGroup);

      // Any one missing value empties the cache and fails with 500; the entity is never
      // half-filled from properties.
      if (clusterId == null
          || rmUrl == null
          || cmUrl == null
          || yarnServiceName == null
          || rmRoleConfigGroup == null
          || qmServiceName == null
          || qmRoleConfigGroup == null) {

        clusters.clear();
        throw new CpxServerException("Internal error: One or more of the listed parameters is null"
            + " - clusterId, rmUrl, cmUrl, yarnServiceName, rmRoleConfigGroup, qmServiceName, qmRoleConfigGroup."
          , Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
      }

      cluster.setId(clusterId);
      cluster.setProvisionerUrl(cmUrl);
      cluster.setYarnServiceName(yarnServiceName);
      cluster.setRmRoleConfigGroup(rmRoleConfigGroup);
      cluster.setQmServiceName(qmServiceName);
      cluster.setQmRoleConfigGroup(qmRoleConfigGroup);
      // Holds the whole comma list for now; it is replaced with the probed active URL once one is
      // found.
      cluster.setActiveRMUrl(rmUrl);
    }

    String rmUrlStr = rmUrl;
    // For example "rm1,rm2" splits into two entries, so RM HA is set true and getActiveRM chooses
    // between them.
    String[] rmUrlArray = rmUrlStr.split(COMMA_DLMTR);
    cluster.setAllRmUrls(rmUrlArray);
    rmUrlStr = CommonUtils.getActiveRM(clientInstance, rmUrlArray);
    // Returning here leaves the entity uncached and initComplete false, so a later call retries
    // the whole process.
    if (rmUrlStr == null) {
      LOGGER.error("No active RM found. Init incomplete.");
      return;
    }
    if (rmUrlArray.length > 1) {
      cluster.setResourceMgrHAEnabled(true);
    } else {
      cluster.setResourceMgrHAEnabled(false);
    }
    cluster.setActiveRMUrl(rmUrlStr);

    // setting active CM Url.
    String cmUrlStr = cmUrl;
    String[] cmUrlArray = cmUrlStr.split(COMMA_DLMTR);
    cluster.setAllCmUrls(cmUrlArray);

    // Several CM URLs mean CM HA; probing them needs the stored credentials, sent as a Basic
    // Authorization header holding the Base64 of "user:password".
    if (cmUrlArray.length > 1) {
      LOGGER.info("More than 1 cmUrl found, setting HA mode.");
      cluster.setClouderaMgrHAEnabled(true);
      if (cmUser.equals("") || cmPassword.equals("")) {
        LOGGER.error("CM Store credentials are empty, cannot access CM.");
        String errorMessage = "CM Store credentials are empty, cannot access CM "
            + "store. Please make sure CM store credentials are present as "
            + "environment variables";
        throw new CpxServerException(errorMessage,
            Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
      }
      String encoding = Base64.getEncoder().
          encodeToString((cmUser + ":" + cmPassword).getBytes());

      final String authHeader = "Authorization";
      final String authHeaderValue = "Basic "+ encoding;
      final Map<String, String> authHeaders = new HashMap<String, String>() {
        {
          put(authHeader, authHeaderValue);
        }
      };
      // With a single CM URL the probe is skipped and the configured string is used as is.
      cmUrlStr = CommonUtils.getActiveCM(clientInstance, cmUrlArray, authHeaders);
      if (cmUrlStr == null) {
        throw new CpxServerException("No active CM found.",
            Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
      }
    } else {
      cluster.setClouderaMgrHAEnabled(false);
    }

    // Setting active CM Url(s)
    cluster.setProvisionerUrl(cmUrlStr);
    // The entity is cached before InitHandler runs, so it stays in the map even if a later step
    // throws and initComplete remains false.
    clusters.put(clusterId, cluster);

    // calling init handler API
    try {
      // The InitHandler message is only logged; callers get a generic 500.
      initHandler.init(cluster);
    } catch (CpxServerException e) {
      LOGGER.error("InitHandler: " + e.getMessage());
      throw new CpxServerException("Initialization failed. Please check logs."
              , Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    // A non-200 upgrade status is rethrown with that same status code.
    ResponseStatus upgradeResponse = initHandler.upgradePlacementRules();
    if (upgradeResponse.getStatusCode() != Response.Status.OK.getStatusCode()) {
      LOGGER.error("Upgrade placement rules failed. Unable to complete "
          + "placement rule conversion process.");
      throw new CpxServerException("Upgrade placement rules failed. Unable to "
          + "complete placement rule conversion process.",
          upgradeResponse.getStatusCode());
    }
    initHandler.initializeSchedulingRules();

    initComplete = true;
  }

  /**
   * Each service is checked on its own: a non-2xx response marks it STOPPED and logs the body when
   * present, otherwise RUNNING.
   */
  public Map<String, String> getHealthCheck(String clusterId) {
    ClusterEntity clusterEntity = getCluster(clusterId);

    Map<String, String> statusResponse = new HashMap<>();

    ConfigServiceConnector csConnector = new ConfigServiceConnector();
    YarnRMConnector rmConnector = new YarnRMConnector(clusterEntity);

    ClientResponse clientResponse = csConnector.getNamespace();
    if (!clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      statusResponse.put("configService", ServiceState.STOPPED.type);
      if (clientResponse.hasEntity()) {
        LOGGER.error("Config Service response " + clientResponse.getEntity(String.class)
            + " Error code " + clientResponse.getStatus());
      } else {
        LOGGER.error("Exception occurred while placing request. Please check logs Error code "
            + Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
      }
    } else {
      statusResponse.put("configService", ServiceState.RUNNING.type);
    }

    // The RM connector targets the entity returned by getCluster above.
    clientResponse = rmConnector.getCluster();
    if (!clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      statusResponse.put("resourceManager", ServiceState.STOPPED.type);
      if (clientResponse.hasEntity()) {
        LOGGER.error("Yarn RM response " + clientResponse.getEntity(String.class)
            + " Error code " + clientResponse.getStatus());
      } else {
        LOGGER.error("Exception occurred while placing request. Please check logs Error code "
            + Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
      }
    } else {
      statusResponse.put("resourceManager", ServiceState.RUNNING.type);
    }

    return statusResponse;
  }

  /**
   * Each state's type string matches its constant name and is used as the value in the
   * health-check map.
   */
  enum ServiceState {
    RUNNING("RUNNING"),
    STOPPED("STOPPED");

    private String type;

    private ServiceState(String type) {
      this.type = type;
    }

  }
}
