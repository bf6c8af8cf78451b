/*
 * Reads and writes one cluster's configuration items in the CM store over HTTP. The constructor
 * derives three config URLs from the cluster entity, for the capacity scheduler, scheduling rules
 * and property configs, and keeps them in a map along with the CM credentials. saveConfigs PUTs a
 * value and getConfigs GETs the raw response; each picks its URL from the first true flag and
 * sends Basic authentication. When a call returns 503, reinitialize asks for the active CM, points
 * the shared cluster entity at it and rebuilds the URLs, and the call is repeated once.
 */
package com.wellerix.cpx.server.api.res;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.utils.CommonUtils;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.HttpClientInstance;
import com.wellerix.cpx.server.api.utils.LoggerUtils;
import com.wellerix.cpx.server.api.utils.StringUtil;
import com.wellerix.cpx.server.conf.CMInternalUserCredentials;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.jersey.api.client.ClientResponse;

import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class CMStoreConnector {

  private static final Logger LOGGER = Logger.getLogger(CMStoreConnector.class.getName());

  /**
   * One HTTP client serves the reads, the writes and the active-CM lookup in reinitialize.
   */
  private HttpClientInstance clientInstance = new HttpClientInstance();

  // Cloudera Manager credentials
  private CMInternalUserCredentials cmInternalUserCredentials;

  // CMStore url constants
  private final String CLUSTERS = "clusters";
  private final String SERVICES = "services";
  private final String ROLECONFIGGROUPS = "roleConfigGroups";
  private final String CONFIG = "config";
  /**
   * Names of the three config items. generateBody puts the selected one in the name field of the
   * request body, so it decides which item a PUT writes.
   */
  private final String RESOURCE_NAME = "resourcemanager_capacity_scheduler_configuration";
  private final String SCHEDULING_RULE_RESOURCE_NAME = "scheduling_rules_role_safety_valve";
  private final String PROPERTY_CONFIG_RESOURCE_NAME = "property_configs_role_safety_valve";

  // CMStore urls
  private String cMStoreURL = "";
  /**
   * Filled from the cluster entity by initializeValues and overwritten by it again whenever
   * reinitialize switches CM.
   */
  private String clusterName = "";
  private String serviceName = "";
  private String roleConfigGroupName = "";
  private String qmServiceName = "";
  private String qmRoleConfigGroupName = "";
  /**
   * Appended after the provisioner URL, so every request goes under {provisioner}/api/v40.
   */
  private String apiVersion = "api/v40";
  /**
   * These stay empty until credentials are found. saveConfigs and getConfigs refuse to call the CM
   * store while either one is empty.
   */
  private String cmUser = "";
  private String cmPassword = "";

  /**
   * Already percent-encoded, because they are appended raw after ?message= in the URLs.
   */
  private static final String CM_UPDATE_MESSAGE =
      "Modified%20Capacity%20Scheduler%20Configuration%20From%20Queue%20Manager";
  private static final String CM_UPDATE_MESSAGE_SCHEDULING_RULE =
      "Modified%20Scheduler%20Rule%20Configuration%20From%20Queue%20Manager";
  private static final String CM_UPDATE_MESSAGE_PROPERTY_CONFIG =
      "Modified%20Property%20Config%20Configuration%20From%20Queue%20Manager";
  private static final String CM_STORE = "CM STORE";
  /**
   * Shared with the caller. reinitialize writes the active CM URL back into it, so the change is
   * visible to any code holding the same entity.
   */
  private ClusterEntity clusterEntity;
  /**
   * Keyed by the three constants below. A URL that could not be built is stored as an empty
   * string.
   */
  private Map<String, String> cmStoreUrlMap = new HashMap<>();
  private final String YARN_CAPACITY_SCHEDULER = "yarnCapacityScheduler";
  private final String SCHEDULING_RULE = "schedulingRule";
  private final String PROPERTY_CONFIG = "propertyConfig";
  private String yarnCapacitySchedulerUrl;
  private String schedulingRuleUrl;
  private String propertyConfigUrl;

  public CMStoreConnector(final ClusterEntity clusterEntity) {
    this.clusterEntity = clusterEntity;
    initializeValues(clusterEntity);
  }

  /**
   * Runs from the constructor and again from reinitialize. Each run overwrites the names, the base
   * URL, the credentials found and all three map entries.
   */
  private void initializeValues(final ClusterEntity clusterEntity) {
    cmInternalUserCredentials = CMInternalUserCredentials.getInstance();
    String provisionerUrl = clusterEntity.getProvisionerUrl();
    // Remove trailing slashes from the given Cluster Provisioner URL
    if (provisionerUrl != null) {
      provisionerUrl = StringUtil.trimTrailingSlash(provisionerUrl);
    }
    // Update cmStore Urls
    clusterName = clusterEntity.getId();
    serviceName = clusterEntity.getYarnServiceName();
    roleConfigGroupName = clusterEntity.getRmRoleConfigGroup();
    qmServiceName = clusterEntity.getQmServiceName();
    qmRoleConfigGroupName = clusterEntity.getQmRoleConfigGroup();
    cMStoreURL = provisionerUrl + "/" + apiVersion;

    // Credentials are copied only when present, so a missing value leaves the field as it was,
    // which is empty on the first run.
    if (cmInternalUserCredentials != null && cmInternalUserCredentials.getCmUser() != null) {
      cmUser = cmInternalUserCredentials.getCmUser();
    }

    if (cmInternalUserCredentials != null && cmInternalUserCredentials.getCmPassword() != null) {
      cmPassword = cmInternalUserCredentials.getCmPassword();
    }

    // CMStore capacity scheduler API:
    // For Capacity Scheduler, it is /clusters/clusterName/services/serviceName/roleConfigGroups/roleConfigGroupName/config
    // with message "Modified%20Capacity%20Scheduler%20Configuration%20From%20Queue%20Manager".
    yarnCapacitySchedulerUrl = "";
    schedulingRuleUrl = "";
    propertyConfigUrl = "";
    try {
      // Only the cluster name is encoded; service and role config group names go in as they are.
      // For cluster c1, service yarn and group rm-base, the path is
      // .../clusters/c1/services/yarn/roleConfigGroups/rm-base/config?message=...
      yarnCapacitySchedulerUrl = cMStoreURL + "/" + CLUSTERS + "/"
          + CommonUtils.encodeUrl(clusterName) + "/" + SERVICES + "/"
          + serviceName + "/" + ROLECONFIGGROUPS + "/"
          + roleConfigGroupName + "/" + CONFIG + "?message=" + CM_UPDATE_MESSAGE;
      // The scheduling rule and property config URLs share the queue manager service and group and
      // differ only in the message. The item name in the body tells the two apart.
      schedulingRuleUrl = cMStoreURL + "/" + CLUSTERS + "/"
          + CommonUtils.encodeUrl(clusterName) + "/" + SERVICES + "/"
          + qmServiceName + "/" + ROLECONFIGGROUPS + "/"
          + qmRoleConfigGroupName + "/" + CONFIG + "?message=" + CM_UPDATE_MESSAGE_SCHEDULING_RULE;
      propertyConfigUrl = cMStoreURL + "/" + CLUSTERS + "/"
          + CommonUtils.encodeUrl(clusterName) + "/" + SERVICES + "/"
          + qmServiceName + "/" + ROLECONFIGGROUPS + "/"
          + qmRoleConfigGroupName + "/" + CONFIG + "?message=" + CM_UPDATE_MESSAGE_PROPERTY_CONFIG;
    } catch (CpxServerException e) {
      LOGGER.error("Failed to form cm store urls. Error: " + e.getMessage());
    }
    cmStoreUrlMap.put(YARN_CAPACITY_SCHEDULER, yarnCapacitySchedulerUrl);
    cmStoreUrlMap.put(SCHEDULING_RULE, schedulingRuleUrl);
    cmStoreUrlMap.put(PROPERTY_CONFIG, propertyConfigUrl);
  }

  /**
   * Save the given config data to CM Store
   */
  public void saveConfigs(String configData, boolean yarnCapacityScheduler, boolean schedulingRule,
      boolean propertyConfig)
      throws CpxServerException {
    // The first true flag wins. With both yarnCapacityScheduler and schedulingRule set, only the
    // capacity scheduler item is written.
    String cmStoreUrlIndex;
    LOGGER.info("Saving config to CM Store");
    if (yarnCapacityScheduler) {
      cmStoreUrlIndex = YARN_CAPACITY_SCHEDULER;
    } else if (schedulingRule) {
      cmStoreUrlIndex = SCHEDULING_RULE;
    } else if (propertyConfig) {
      cmStoreUrlIndex = PROPERTY_CONFIG;
    } else {
      cmStoreUrlIndex = "";
    }
    String cmStorePutURL = cmStoreUrlMap.get(cmStoreUrlIndex);
    // An empty URL means initializeValues could not build it, so the caller gets a 500 before any
    // request is sent.
    if (cmStorePutURL.isEmpty()) {
      LOGGER.error("CM store URL is empty, unable to save configs to CM Store.");
      throw new CpxServerException(
          "Failed to update configuration in CM Store.",
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    if (cmUser.equals("") || cmPassword.equals("")) {
      LOGGER.error("CM Store credentials are empty, skip writing configs to CM store");
      throw new CpxServerException(
          "Failed to update configuration in CM Store.",
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    // The body's item name follows the same flag order as the URL choice, so the URL and the item
    // always match.
    String configReqBody = null;
    if (yarnCapacityScheduler) {
      configReqBody = generateBody(configData, RESOURCE_NAME);
    } else if (schedulingRule) {
      configReqBody = generateBody(configData, SCHEDULING_RULE_RESOURCE_NAME);
    } else if (propertyConfig) {
      configReqBody = generateBody(configData, PROPERTY_CONFIG_RESOURCE_NAME);
    }

    // Basic authentication value: Base64 of user:password. For example, user u and password p give
    // u:p, which encodes to dTpw, sent as Basic dTpw.
    String encoding = Base64.getEncoder().encodeToString((cmUser + ":" + cmPassword)
        .getBytes());
    final String authHeader = "Authorization";
    final String authHeaderValue = "Basic " + encoding;
    Map<String, String> authHeaders = new HashMap<String, String>() {
      {
        put(authHeader, authHeaderValue);
      }
    };

    LOGGER.info("Save configs to CM Store using CMStore: " + cMStoreURL
        + " for cluster " + clusterName);
    // Start of the timing that LoggerUtils reports after the call.
    Instant startTime = Instant.now();
    ClientResponse cmStoreResponse = clientInstance
        .httpPut(cmStorePutURL, configReqBody, authHeaders);
    /**
     * On a 503 response from CM store, switch to the active CM and retry once.
     */
    if (!cmStoreResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL) &&
        cmStoreResponse.getStatusInfo().equals(Response.Status.SERVICE_UNAVAILABLE)) {
      // reinitialize throws a 500 when HA is off or no active CM is found, so the retry runs only
      // against a newly resolved CM. The same body and headers are reused. The URL is read again
      // because initializeValues has replaced the map entries.
      reinitialize();
      cmStorePutURL = cmStoreUrlMap.get(cmStoreUrlIndex);
      if (cmStorePutURL.isEmpty()) {
        LOGGER.error("CM store URL is empty, unable to save configs to CM Store.");
        throw new CpxServerException("Failed to update configuration in CM Store.",
            Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
      }
      // Restarted so that the logged time covers only the retried request.
      startTime = Instant.now();
      cmStoreResponse = clientInstance.httpPut(cmStorePutURL, configReqBody, authHeaders);
    }

    // A final copy is needed because the anonymous map below cannot capture cmStorePutURL, which
    // has been reassigned.
    final String finalCmStorePutURL = cmStorePutURL;
    LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CM_STORE, startTime,
        new HashMap<String, String>() {
          {
            put("httpMethod", "PUT");
            put("url", finalCmStorePutURL);
          }
        }));
    LOGGER.info("CM response:" + cmStoreResponse.toString());
    // 409 Conflict is accepted here as well as any 2xx status. Any other status, including a
    // second 503, throws with the CM's status code. The message is the response body, or the
    // response's toString when there is no body.
    if (!cmStoreResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL) &&
        cmStoreResponse.getStatus() != Response.Status.CONFLICT.getStatusCode()) {
      if (cmStoreResponse.hasEntity()) {
        throw new CpxServerException(cmStoreResponse.getEntity(String.class),
            cmStoreResponse.getStatus());
      } else {
        throw new CpxServerException(cmStoreResponse.toString(),
            cmStoreResponse.getStatus());
      }
    }
  }

  public ClientResponse getConfigs(boolean yarnCapacityScheduler, boolean schedulingRule,
      boolean propertyConfig)
      throws CpxServerException {
    // Makes the same URL choice and checks as saveConfigs, but returns the raw response for the
    // caller to read.
    String cmStoreUrlIndex;
    String cmStoreGetURL = null;
    String errorMessage;
    LOGGER.info("Getting config from CM Store");
    
    if (yarnCapacityScheduler) {
      cmStoreUrlIndex = YARN_CAPACITY_SCHEDULER;
    } else if (schedulingRule) {
      cmStoreUrlIndex = SCHEDULING_RULE;
    } else if (propertyConfig) {
      cmStoreUrlIndex = PROPERTY_CONFIG;
    } else {
      cmStoreUrlIndex = "";
    }
    cmStoreGetURL = cmStoreUrlMap.get(cmStoreUrlIndex);

    if (cmStoreGetURL.isEmpty()) {
      LOGGER.error("CM store URL is empty, unable to save configs to CM Store.");
      throw new CpxServerException("Failed to update configuration in CM Store.",
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    if (cmUser.equals("") || cmPassword.equals("")) {
      LOGGER.error("CM Store credentials are empty, cannot access CM store");
      errorMessage = "CM Store credentials are empty, cannot access CM store. Please make sure " +
          "CM store credentials are present as environment variables";
      throw new CpxServerException(errorMessage,
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    String encoding = Base64.getEncoder().encodeToString((cmUser + ":" + cmPassword)
        .getBytes());
    final String authHeader = "Authorization";
    final String authHeaderValue = "Basic " + encoding;
    Map<String, String> authHeaders = new HashMap<String, String>() {
      {
        put(authHeader, authHeaderValue);
      }
    };

    Instant startTime = Instant.now();
    ClientResponse cmStoreResponse = clientInstance.httpGet(cmStoreGetURL, authHeaders);
    /**
     * On a 503 response from CM store, switch to the active CM and retry once.
     */
    if (!cmStoreResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL) &&
        cmStoreResponse.getStatusInfo().equals(Response.Status.SERVICE_UNAVAILABLE)) {
      // Same single retry as in saveConfigs: a failed reinitialize ends the call with a 500,
      // otherwise the GET is resent to the newly active CM.
      reinitialize();
      cmStoreGetURL = cmStoreUrlMap.get(cmStoreUrlIndex);
      if (cmStoreGetURL.isEmpty()) {
        LOGGER.error("CM store URL is empty, unable to save configs to CM Store.");
        throw new CpxServerException("Failed to update configuration in CM Store.",
            Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
      }
      startTime = Instant.now();
      cmStoreResponse = clientInstance.httpGet(cmStoreGetURL, authHeaders);
    }

    final String finalCmStoreGetURL = cmStoreGetURL;
    LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CM_STORE, startTime,
        new HashMap<String, String>() {
          {
            put("httpMethod", "GET");
            put("url", finalCmStoreGetURL);
          }
        }));
    // Unlike saveConfigs, 409 is not exempt here: every non-2xx status throws.
    if (!cmStoreResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      if (cmStoreResponse.hasEntity()) {
        throw new CpxServerException(cmStoreResponse.getEntity(String.class),
            cmStoreResponse.getStatus());
      } else {
        throw new CpxServerException(cmStoreResponse.toString(),
            cmStoreResponse.getStatus());
      }
    }
    // The entity is left unread, so the caller reads the configuration from it.
    return cmStoreResponse;
  }


  /**
   * Wraps one value in Gson's object model, which escapes it as a JSON string. For example,
   * configData x with the scheduling rule item gives
   * {"items":[{"name":"scheduling_rules_role_safety_valve","value":"x"}]}.
   */
  private String generateBody(String configData, String resourceName) {

    JsonObject resourceObject = new JsonObject();
    resourceObject.addProperty("name", resourceName);
    resourceObject.addProperty("value", configData );

    JsonArray resourceArray = new JsonArray();
    resourceArray.add(resourceObject);

    JsonObject requestObject = new JsonObject();
    requestObject.add("items", resourceArray);

    return requestObject.toString();
  }

  /**
   * Builds its own Basic auth headers for the active-CM lookup. getActiveCM is consulted only when
   * CM HA is enabled; otherwise, or when it returns null, the call throws a 500. On success the
   * active URL becomes the entity's provisioner URL, and initializeValues rebuilds every URL from
   * it.
   */
  private void reinitialize() throws CpxServerException {
    String activeCMUrl = null;
    String encoding = Base64.getEncoder().encodeToString((cmUser + ":" + cmPassword)
        .getBytes());
    final String authHeader = "Authorization";
    final String authHeaderValue = "Basic " + encoding;
    Map<String, String> authHeaders = new HashMap<String, String>() {
      {
        put(authHeader, authHeaderValue);
      }
    };
    if (clusterEntity.isClouderaMgrHAEnabled()) {
      activeCMUrl = CommonUtils
          .getActiveCM(clientInstance, clusterEntity.getAllCmUrls(), authHeaders);
    }
    if (activeCMUrl != null) {
      LOGGER.info("CM in HA mode. Reinitialized activeCM to : " + activeCMUrl);
      clusterEntity.setProvisionerUrl(activeCMUrl);
      initializeValues(clusterEntity);
    } else {
      throw new CpxServerException("Failed to reinitialize CM."
          + " Unable to get an active CM",
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }
}
