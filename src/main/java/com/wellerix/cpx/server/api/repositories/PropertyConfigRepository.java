/*
 * Manages named property configs for one cluster and keeps each one in two stores: as an entry in
 * a comma-joined JSON list held under one CM store item, and as versioned documents in the config
 * service. Create, update and delete change the CM list first and then the config service. If the
 * config-service step fails, they write the earlier CM list back. Requests are checked against
 * YARN through the RM connector, and a YARN failure marks a config invalid instead of rejecting
 * it. A static map of latest version numbers, loaded at setup and updated after each write, backs
 * name uniqueness and existence checks. Static flags drive a background pass that revalidates
 * every config; init must run first, since it builds the connectors the other operations use.
 */
package com.wellerix.cpx.server.api.repositories;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.QueuePartitionEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerQueueEntity;
import com.wellerix.cpx.server.api.requests.PropertyConfigRequest;
import com.wellerix.cpx.server.api.res.CMStoreConnector;
import com.wellerix.cpx.server.api.res.ConfigServiceConnector;
import com.wellerix.cpx.server.api.res.YarnRMConnector;
import com.wellerix.cpx.server.api.responses.ListPropertyConfigResponse;
import com.wellerix.cpx.server.api.responses.PropertyConfigCreateResponse;
import com.wellerix.cpx.server.api.responses.PropertyConfigResponse;
import com.wellerix.cpx.server.api.responses.RevalidationResponse;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.ResponseStatus;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jersey.api.client.ClientResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Singleton reached through getInstance. Its connector fields are set by init, while the version
 * cache and revalidation state are static, so they are shared by all threads and survive repeated
 * init calls.
 */
public class PropertyConfigRepository {

  private ClusterEntity cluster;
  private YarnRMConnector rmConnector;
  private ConfigServiceConnector csConnector;
  private SchedulingRuleRepository schedulingRuleRepository;
  private CMStoreConnector cmStoreConnector;

  /**
   * Stays true until config-service setup and version loading have succeeded once, so each init
   * call retries setup after a failure.
   */
  private static boolean firstRequest = true;

  /**
   * Set when configs may need checking again and cleared by the background pass as it claims the
   * work; requests to set it are ignored while no configs are cached.
   */
  private static AtomicBoolean revalidationRequired = new AtomicBoolean(false);
  /**
   * True while a background pass is marking and validating configs; reported by
   * getRevalidationState.
   */
  private static AtomicBoolean revalidationInProgress = new AtomicBoolean(false);
  /**
   * Message of the last failed pass, or empty once a pass finishes or the state is reset.
   */
  private static String revalidationError = "";
  /**
   * Fixed pool of four threads, shared through the static field; each revalidation request queues
   * one task here.
   */
  private static ExecutorService service = Executors.newFixedThreadPool(4);

  private static final Logger LOGGER =
      Logger.getLogger(PropertyConfigRepository.class.getName());
  /**
   * Second logger for apply events; logEvent writes each such message to both loggers.
   */
  private static final Logger EventLogger =
      Logger.getLogger("quartzEventLogger");

  /**
   * Maps config name to the newest version number returned by the config service. It is filled at
   * setup and updated after every create, update or version save; delete and apply treat a name
   * absent here as not found.
   */
  private static final Map<String, Integer> latestVersions =
      new ConcurrentHashMap<>();

  /**
   * Name of the config set holding these configs in the config service, used together with the
   * cluster id.
   */
  private static final String CONFIG_SET = "propertyConfigs";
  private static final String CLUSTER_NOT_INIT =
      "Cluster env not initialized. Please check logs.";

  /**
   * Name of the CM store item whose value holds the comma-joined list of stored config JSON
   * objects.
   */
  private final String PROPERTY_CONFIG_RESOURCE_NAME =
      "property_configs_role_safety_valve";

  private PropertyConfigRepository() {
  }

  /**
   * Holder idiom: the JVM builds INSTANCE on the first getInstance call, under
   * class-initialisation locking.
   */
  private static class LazyHolder {
    public static final PropertyConfigRepository INSTANCE =
        new PropertyConfigRepository();
  }

  public static PropertyConfigRepository getInstance() {
    return LazyHolder.INSTANCE;
  }

  /**
   * Rebuilds all connectors for the given cluster and then runs config-service setup, which is
   * skipped once it has succeeded.
   */
  public void init(ClusterEntity cluster) {
    this.cluster = cluster;
    this.rmConnector = new YarnRMConnector(cluster);
    this.csConnector = new ConfigServiceConnector();
    this.cmStoreConnector = new CMStoreConnector(cluster);
    this.schedulingRuleRepository = SchedulingRuleRepository.getInstance();
    configServiceSetup();
  }

  /**
   * Prepares the config set and loads existing version numbers. firstRequest is cleared only after
   * both succeed; a failure is logged, not thrown, so init still completes and the next init tries
   * again.
   */
  private void configServiceSetup() {
    if (firstRequest) {
      try {
        csConnector.setupConfigService(cluster.getId(), CONFIG_SET);
        getLatestVersions();
        firstRequest = false;
      } catch (CpxServerException e) {
        LOGGER.error("Config Service Setup failed: " + e.getMessage());
      }
    }
  }

  /**
   * Parses and checks the body, generates a unique name, records YARN validity, appends the config
   * to the CM list and then creates it in the config service, rolling the CM list back if that
   * last step throws.
   */
  public PropertyConfigCreateResponse createPropertyConfig(String requestBody)
      throws CpxServerException {

    LOGGER.info("Creating New Property Config");

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    PropertyConfigRequest request;
    String sanitizedDisplayName;

    // Any exception in this block becomes a 400, including a NullPointerException from
    // sanitizeDisplayName when the body has no displayName.
    try {
      request = new Gson().fromJson(requestBody, PropertyConfigRequest.class);
      sanitizedDisplayName = sanitizeDisplayName(request.getDisplayName());
      // The message is defaulted before validation, so, unlike update, create accepts a body with
      // no message.
      if (request.getMessage() == null) {
        request.setMessage("");
      }
      validatePropertyConfigRequest(request);
    } catch (Exception e) {
      LOGGER.error(
          "Create Property Config operation failed. Invalid body.");
      LOGGER.error("Error message: " + e.getMessage());
      throw new CpxServerException(e.getMessage(),
          Response.Status.BAD_REQUEST.getStatusCode());
    }

    String validationErrorMessage = "";

    Map<String, String> configPropertiesMap = new HashMap<>();
    if (request.getConfigs() != null) {
      configPropertiesMap = request.configsAsMap();
    }

    // A CpxServerException from YARN does not fail creation: the config is saved with valid=false
    // and the error text is appended to the success message.
    try {
      rmConnector.batchOperation(
          PropertyConfigRequest
              .convertToSchedulerQueueRequests(request.getPartitions()),
          configPropertiesMap, null, true);
      request.setValid(true);
    } catch (CpxServerException e) {
      LOGGER.warn("Property Config validation failed. " +
          "Setting isValid to false.");
      LOGGER.warn("Message: " + e.getMessage());
      request.setValid(false);
      validationErrorMessage = e.getMessage();
    }

    // The suffix is eight random digits, so display name "My Config 1" gives a name such as
    // "MyConfig1-40719263"; the loop draws again while the name is already in the version cache.
    String configName = sanitizedDisplayName + "-" +
        RandomStringUtils.random(8, false, true);

    while (latestVersions.containsKey(configName)) {
      configName = sanitizedDisplayName + "-" +
          RandomStringUtils.random(8, false, true);
    }

    request.setConfigName(configName);

    // Remove any double quotes from the message.
    String message = request.getMessage().replace("\"", "");
    request.setMessage(message);

    // Holds the CM list as read before this change, so a config-service failure can restore it.
    String initialPropertyConfigs = null;
    try {
      String propertyConfigsFromCM = null;
      if (cmStoreConnector != null) {
        ClientResponse clientResponse = cmStoreConnector.getConfigs(false,
            false, true);
        // A null reply leaves the source null, which extractConfigs turns into an empty list.
        if (clientResponse != null) {
          propertyConfigsFromCM = clientResponse.getEntity(String.class);
        }
      }

      String propertyConfigs = extractConfigs(propertyConfigsFromCM,
          PROPERTY_CONFIG_RESOURCE_NAME);
      initialPropertyConfigs = propertyConfigs;

      // A non-empty list gets the new entry after a comma, e.g. "{a},{b}" becomes "{a},{b},<new>";
      // an empty one becomes just the new entry, keeping the value a bare list with no brackets.
      if ((propertyConfigs.length() > 0) && !(propertyConfigs.equals(""))
          && !propertyConfigs.isEmpty() && propertyConfigs != null) {
        propertyConfigs += "," + request.toString();
      } else {
        propertyConfigs = request.toString();
      }

      cmStoreConnector.saveConfigs(propertyConfigs, false, false, true);
    } catch (CpxServerException e) {
      LOGGER.error(
          "Storing Property Config to CM Store operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      throw e;
    }

    // Runs after the CM write so that a failure here can undo it; the returned version number
    // seeds the cache entry for the new name.
    try {
      int versionNum = csConnector.createNewConfig(cluster.getId(), CONFIG_SET,
          configName, request, false, request.getMessage());
      latestVersions.put(configName, versionNum);
    } catch (CpxServerException e) {
      LOGGER.error("Create Property Config operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      recoverCMConfigurations(initialPropertyConfigs);
      throw e;
    }

    return new PropertyConfigCreateResponse(
        "Created Property Config successfully. " +
            validationErrorMessage, configName);
  }

  /**
   * Delegates to the config service for this cluster and config set; errors are logged and
   * rethrown.
   */
  public ListPropertyConfigResponse listPropertyConfigs()
      throws CpxServerException {

    LOGGER.info("Listing All Property Configs");

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    try {
      return csConnector.listPropertyConfigs(cluster.getId(), CONFIG_SET);
    } catch (CpxServerException e) {
      LOGGER.error(
          "List Property Configs operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      throw e;
    }
  }

  public PropertyConfigResponse getSinglePropertyConfig(int configId)
      throws CpxServerException {

    LOGGER.info("Getting Single Property Config by ID");

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    try {
      return csConnector.getSinglePropertyConfig(cluster.getId(), CONFIG_SET,
              configId);
    } catch (CpxServerException e) {
      LOGGER.error(
          "Get Single Property Config operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      throw e;
    }
  }

  /**
   * Name-based lookup used by update and by both revalidation passes to fetch each config in full.
   */
  public PropertyConfigResponse getSinglePropertyConfig(String configName)
      throws CpxServerException {

    LOGGER.info("Getting Single Property Config by Name for " + configName);

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    try {
      return csConnector.getSinglePropertyConfig(cluster.getId(), CONFIG_SET,
              configName);
    } catch (CpxServerException e) {
      LOGGER.error(
          "Get Single Property Config operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      throw e;
    }
  }

  /**
   * Unlike create, this reports bad bodies and store failures as a returned ResponseStatus instead
   * of throwing. The path name, not any name in the body, becomes the config's name.
   */
  public ResponseStatus updatePropertyConfig(String configName,
      String requestBody) throws CpxServerException {

    LOGGER.info("Updating Property Config: " + configName);

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    PropertyConfigRequest request;

    try {
      request = new Gson().fromJson(requestBody, PropertyConfigRequest.class);
      validatePropertyConfigRequest(request);
    } catch (Exception e) {
      LOGGER.error(
          "Update Property Config operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
          "Invalid body. Error message: " + e.getMessage());
    }

    request.setConfigName(configName);

    try {
      // A null result or any lookup error is returned as the failure status.
      if (getSinglePropertyConfig(configName) == null) {
        throw new CpxServerException("Config does not exist",
            Response.Status.BAD_REQUEST.getStatusCode());
      }
    } catch (CpxServerException e) {
      LOGGER.error("Update Property Config operation failed. " +
          "Property Config '" + configName + "' does not exist");
      LOGGER.error("Error message: " + e.getMessage());
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    String validationErrorMessage = "";

    // As in create, a YARN failure only sets valid=false and adds its text to the reply.
    try {
      Map<String, String> configPropertiesMap = new HashMap<>();
      if (request.getConfigs() != null) {
        configPropertiesMap = request.configsAsMap();
      }

      rmConnector.batchOperation(
          PropertyConfigRequest
              .convertToSchedulerQueueRequests(request.getPartitions()),
          configPropertiesMap, null, true);
      request.setValid(true);
    } catch (CpxServerException e) {
      LOGGER.warn("Property config validation failed. " +
          "Setting isValid to false");
      LOGGER.warn("Message: " + e.getMessage());
      request.setValid(false);
      validationErrorMessage = e.getMessage();
    }

    // Remove any double quotes from the message.
    String message = request.getMessage().replace("\"", "");

    request.setMessage(message);

    String initialPropertyConfigs = null;
    try {
      String propertyConfigsFromCM = null;
      if (cmStoreConnector != null) {
        ClientResponse clientResponse = cmStoreConnector.getConfigs(false,
            false, true);
        if (clientResponse != null) {
          propertyConfigsFromCM = clientResponse.getEntity(String.class);
        }
      }
      String propertyConfigs = extractConfigs(propertyConfigsFromCM,
          PROPERTY_CONFIG_RESOURCE_NAME);
      initialPropertyConfigs = propertyConfigs;
      // The stored value is a bare list, so it is wrapped before parsing:
      // "{"configName":"a-1"},{"configName":"b-2"}" becomes an items array of two objects.
      String propertyConfigsString = " { \"items\" : [" + propertyConfigs +
          "] }";

      JsonObject cmPropertyConfigObject = new JsonParser()
          .parse(propertyConfigsString).getAsJsonObject();
      JsonArray cmPropertyConfigItems = cmPropertyConfigObject.get("items")
          .getAsJsonArray();

      String updatedPropertyConfigs = "";
      // Rebuilds the list in order, putting the request text in place of each entry whose trimmed
      // configName equals the path name and copying all others, including entries without
      // configName. If none matches, the same entries are saved back.
      for (JsonElement propertyConfig : cmPropertyConfigItems) {

        JsonElement configNameExtract =
            propertyConfig.getAsJsonObject().get("configName");

        if (configNameExtract != null &&
            configName.equals(configNameExtract.getAsString().trim())) {
          if (updatedPropertyConfigs.equals("")) {
            updatedPropertyConfigs += request.toString();
          } else {
            updatedPropertyConfigs += "," + request.toString();
          }
        } else {
          if (updatedPropertyConfigs.equals("")) {
            updatedPropertyConfigs += propertyConfig;
          } else {
            updatedPropertyConfigs += "," + propertyConfig;
          }
        }
      }

      cmStoreConnector.saveConfigs(updatedPropertyConfigs, false, false, true);
    } catch (CpxServerException e) {
      LOGGER.error(
          "Update Property Config to CM Store operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    // Saved only after the CM write succeeds; on failure, the CM list captured above is written
    // back.
    try {
      latestVersions.put(configName,
          csConnector.saveNewVersion(cluster.getId(), CONFIG_SET, configName,
              request, request.getMessage()));
    } catch (CpxServerException e) {
      LOGGER.error("Update Property Config operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      recoverCMConfigurations(initialPropertyConfigs);
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    return new ResponseStatus(Response.Status.OK.getStatusCode(),
        "Updated Property Config successfully. " + validationErrorMessage);
  }

  /**
   * Removes the config from the CM list and then from the config service. Names missing from the
   * version cache, or bound to a scheduling rule, are refused with 400 before either store is
   * touched.
   */
  public ResponseStatus deletePropertyConfig(String configName)
      throws CpxServerException {

    LOGGER.info("Deleting Property Config '" + configName + "'");

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    if (!latestVersions.containsKey(configName)) {
      LOGGER.error("Failed to delete property config. '" + configName +
          "' not found.");
      return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
          "Property Config '" + configName + "' not found.");
    }

    if (schedulingRuleRepository.propertyConfigInUse(configName)) {
      LOGGER.error("Property Config '" + configName +
          "' is bound to a scheduling rule. It cannot be deleted.");
      return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
          "Property Config '" + configName + "' is bound to a scheduling " +
              "rule. It cannot be deleted.");
    }

    String initialPropertyConfigs = null;
    try {
      String propertyConfigsFromCM = null;
      if (cmStoreConnector != null) {
        ClientResponse clientResponse = cmStoreConnector.getConfigs(false,
            false, true);
        if (clientResponse != null) {
          propertyConfigsFromCM = clientResponse.getEntity(String.class);
        }
      }
      String propertyConfigs = extractConfigs(propertyConfigsFromCM,
          PROPERTY_CONFIG_RESOURCE_NAME);
      initialPropertyConfigs = propertyConfigs;
      String propertyConfigsString = " { \"items\" : [" + propertyConfigs +
          "] }";

      JsonObject cmPropertyConfigObject = new JsonParser()
          .parse(propertyConfigsString).getAsJsonObject();
      JsonArray cmPropertyConfigItems = cmPropertyConfigObject.get("items")
          .getAsJsonArray();

      String updatedPropertyConfigs = "";
      // Copies every entry except those whose trimmed configName equals the name; deleting the
      // only entry saves an empty string.
      for (JsonElement propertyConfig : cmPropertyConfigItems) {
        JsonElement configNameExtract = propertyConfig.getAsJsonObject()
            .get("configName");
        if (configNameExtract != null && configName.equals(configNameExtract.getAsString().trim())) {
          continue;
        } else {
          if (updatedPropertyConfigs.equals("")) {
            updatedPropertyConfigs += propertyConfig;
          } else {
            updatedPropertyConfigs += "," + propertyConfig;
          }
        }
      }

      cmStoreConnector.saveConfigs(updatedPropertyConfigs, false, false, true);
    } catch (CpxServerException e) {
      LOGGER.error(
          "Delete Property Config operation to CM Store failed.");
      LOGGER.error("Error message: " + e.getMessage());
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    ClientResponse response;
    try {
      response = csConnector.deleteConfig(cluster.getId(), CONFIG_SET,
          configName);
    } catch (CpxServerException e) {
      LOGGER.error("Delete Property Config operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      recoverCMConfigurations(initialPropertyConfigs);
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    // The cache entry is removed only on a 200 reply. Any other status is passed back to the
    // caller with the entry still cached and the CM store entry restored.
    if (response.getStatus() == Response.Status.OK.getStatusCode()) {
      latestVersions.remove(configName);
      LOGGER.info("Deleted Property Config '" + configName + "' successfully.");
      return new ResponseStatus(Response.Status.OK.getStatusCode(),
          "Deleted Property Config '" + configName + "' successfully.");
    } else {
      LOGGER.error("Failed to delete Property Config '" + configName + "'. " +
          response.toString());
      recoverCMConfigurations(initialPropertyConfigs);
      return new ResponseStatus(response.getStatus(),
          "Failed to delete Property Config '" + configName + "'. " +
              "Please check logs for more details.");
    }
  }

  /**
   * Setting true is ignored while the version cache is empty, so with no configs a queue change
   * leaves the flag false; setting false always applies.
   */
  public static void setRevalidationRequired(boolean value) {
    if (value && latestVersions.size() == 0) {
      LOGGER.info("No configs exist, skip setting global revalidation flag to true.");
      return;
    }
    LOGGER.info("Setting revalidationRequired state to '" + value + "'.");
    revalidationRequired.set(value);
  }

  private static void setRevalidationInProgress(boolean value) {
    LOGGER.info("Setting revalidationInProgress state to '" + value + "'.");
    revalidationInProgress.set(value);
  }

  /**
   * Builds the reply from the two flags and the last error, each read on its own.
   */
  public static RevalidationResponse getRevalidationState() {
    LOGGER.info("Getting global revalidation state.");
    return new RevalidationResponse(
        revalidationRequired.get(), revalidationInProgress.get(),
        revalidationError);
  }

  /**
   * Queues a background pass and returns 202 at once. The pass does work only if
   * revalidationRequired is true when it starts; otherwise the task ends immediately.
   */
  public ResponseStatus reValidatePropertyConfigs() {
    LOGGER.info("Revalidating all property configs.");
    service.submit(new Runnable() {
      @Override
      public void run() {
        backgroundRevalidationPropertyConfigs();
      }
    });

    return new ResponseStatus(Response.Status.ACCEPTED.getStatusCode(),
        "Started revalidation of property configs.");
  }

  /**
   * Goes through setRevalidationRequired, so with no cached configs the flag stays false, though
   * the reply is 200 either way.
   */
  public ResponseStatus enableRevalidationFlag() {
    LOGGER.info("Received request to force enable global revalidation flag.");
    setRevalidationRequired(true);
    return new ResponseStatus(Response.Status.OK.getStatusCode(),
            "Successfully enabled global revalidation flag.");
  }

  /**
   * Clears both flags and the stored error, then saves a new version of every config with
   * revalidating=false. A save failure returns 500, and configs handled before it keep the cleared
   * value.
   */
  public ResponseStatus resetRevalidationPropertyConfigs() {
    LOGGER.info("Received request to forcefully reset revalidation state " +
        "of all property configs.");
    try {
      setRevalidationRequired(false);
      setRevalidationInProgress(false);
      revalidationError = "";
      setPropertyConfigReValidatingState(false);

    } catch (CpxServerException e) {
      LOGGER.error("Failed to reset revalidation state of property configs. " +
              "Error: " + e.getMessage());
      return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
              "Failed to reset revalidation state of all property configs. " +
          "Error: " + e.getMessage());
    }
    return new ResponseStatus(Response.Status.OK.getStatusCode(),
            "Successfully reset revalidation state of all property configs.");
  }

  public void backgroundRevalidationPropertyConfigs() {
    // Repeats while new requests keep setting the flag. On failure the error is recorded, the flag
    // is set again and the loop exits. Nothing retries until reValidatePropertyConfigs is called
    // again, and configs already marked revalidating stay marked.
    // compareAndSet claims the flag, so of two passes started together only one runs.
    while (revalidationRequired.compareAndSet(true, false)) {
      try {
        // Reset the flag and change state accordingly.
        setRevalidationRequired(false);
        // In-progress is set before the per-config marks are written, so the state endpoint shows
        // the pass as running while configs are being marked.
        setRevalidationInProgress(true);

        // Set the revalidation flag to true for each property config.
        setPropertyConfigReValidatingState(true);

        // Revalidate all the property configs.
        validatePropertyConfigs();

        LOGGER.info("Done validating all configs.");

        // Done validating, reset error and state.
        revalidationError = "";
        // Also reached when validatePropertyConfigs returned early for a new request; the while
        // condition then claims the flag and a fresh pass starts again from the marking step.
        setRevalidationInProgress(false);
      } catch (CpxServerException e) {
        LOGGER.error("Failed to revalidate property configs.");
        // The error stays visible through getRevalidationState until a later pass finishes or a
        // reset clears it.
        revalidationError = e.getMessage();
        setRevalidationInProgress(false);
        setRevalidationRequired(true);
        return;
      }
    }
  }

  /**
   * Checks each listed config against YARN one at a time and saves a new version carrying the
   * result and revalidating=false. Configs that fail also have their scheduling rule disabled.
   */
  @VisibleForTesting
  private void validatePropertyConfigs() throws CpxServerException {
    LOGGER.info("Validating all property configs with YARN.");
    ListPropertyConfigResponse listPropertyConfigs;

    try {
      listPropertyConfigs = listPropertyConfigs();
    } catch (CpxServerException e) {
      LOGGER.error("Failed to fetch property configs.");
      LOGGER.error("Error message: " + e.getMessage());
      throw e;
    }

    for (PropertyConfigResponse propertyConfigResponse : listPropertyConfigs
        .getPropertyConfigs()) {

      // if global flag changes to true in between, quit!
      if (revalidationRequired.get()) {
        // Returns normally, not by exception, so the caller's loop can start a new pass; configs
        // not yet reached keep revalidating=true until then.
        return;
      }

      // Fetches the full config by name and validates that copy rather than the list entry.
      PropertyConfigResponse propertyConfig =
          getSinglePropertyConfig(propertyConfigResponse.getConfigName());


      try {
        Map<String, String> configPropertiesMap = new HashMap<>();
        if (propertyConfig.getConfigs() != null) {
          configPropertiesMap = propertyConfig.configsAsMap();
        }

        rmConnector.batchOperation(
            PropertyConfigRequest
                .convertToSchedulerQueueRequests(
                    propertyConfig.getPartitions()),
            configPropertiesMap, null, true);
        LOGGER.info("Finished validating via YARN, setting valid to true");
        propertyConfig.setValid(true);

      } catch (CpxServerException e) {
        LOGGER.info("YARN validation failed, " +
            "property config invalid. Setting valid to false and disabling rule.");
        propertyConfig.setValid(false);
        // Disables the scheduling rule looked up by this config's name.
        schedulingRuleRepository.disableSchedulingRule(
            propertyConfig.getConfigName());
      }

      // Finished Validating, set revalidating flag to false.
      LOGGER.info("Setting validating flag to false for " +
          propertyConfig.getDisplayName());
      propertyConfig.setRevalidating(false);

      // A save failure ends the whole pass with an exception, and later configs are left
      // unchecked.
      try {
        latestVersions.put(propertyConfig.getConfigName(),
            csConnector.saveNewVersion(cluster.getId(), CONFIG_SET,
                propertyConfig.getConfigName(),
                propertyConfig,
                "Revalidating property config after queue change."));
        LOGGER.info("Saved to config service");

      } catch (CpxServerException e) {
        LOGGER.error("Failed to persist property config to config-service " +
            "while revalidating.");
        LOGGER.error("Error message: " + e.getMessage());
        throw e;
      }
    }
  }

  /**
   * Writes the revalidating flag into every listed config as a new version and refreshes its cache
   * entry. It stops at the first save failure, so earlier configs keep the new value.
   */
  @VisibleForTesting
  private void setPropertyConfigReValidatingState(boolean revalidating)
      throws CpxServerException {
    LOGGER.info("Setting each property config's 'validating' flag to '" +
        revalidating + "'");
    ListPropertyConfigResponse listPropertyConfigs;

    try {
      listPropertyConfigs = listPropertyConfigs();
    } catch (CpxServerException e) {
      LOGGER.error("Failed to fetch property configs while setting " +
          "revalidation to " + revalidating + ".");
      LOGGER.error("Error message: " + e.getMessage());
      throw e;
    }

    for (PropertyConfigResponse propertyConfigResponse : listPropertyConfigs
        .getPropertyConfigs()) {
      PropertyConfigResponse propertyConfig =
          getSinglePropertyConfig(propertyConfigResponse.getConfigName());

      propertyConfig.setRevalidating(revalidating);

      try {
        // Persist the flag change as a new version.
        latestVersions.put(propertyConfig.getConfigName(),
            csConnector.saveNewVersion(cluster.getId(), CONFIG_SET,
                propertyConfig.getConfigName(),
                propertyConfig,
                "Change revalidating flag to " + revalidating));

      } catch (CpxServerException e) {
        LOGGER.error("Failed to set revalidating flag for property configs.");
        LOGGER.error("Error message: " + e.getMessage());
        throw e;
      }
    }
    LOGGER.info("Finished setting each property config's 'validating' " +
        "flag to '" + revalidating + "'");
  }

  /**
   * Requires the name to be in the version cache and then hands the work to
   * SchedulingRuleRepository. Outcomes go through logEvent, so they also reach the event logger.
   */
  public ResponseStatus applyPropertyConfig(String configName) {

    LOGGER.info("Received request to apply property config '" +
        configName + "'.");

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }
    if (!latestVersions.containsKey(configName)) {
      logEvent("Failed to activate property config. '" + configName +
          "' not found.", true);
      return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
          "Property Config '" + configName + "' not found.");
    }

    try {
      schedulingRuleRepository.applyPropertyConfig(configName);
    } catch (CpxServerException e) {
      logEvent("Failed to activate property config '" + configName +
          "'. Error: " + e.getMessage(), true);
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    logEvent("Scheduling rule executed successfully. " +
        "Activated property configuration '" +
        configName + "'.", false);
    return new ResponseStatus(Response.Status.OK.getStatusCode(),
        "Scheduling rule executed successfully. " +
            "Activated property config '" + configName + "'.");
  }

  /**
   * Keeps only ASCII letters and digits, adds a fixed prefix when the result is empty or starts
   * with a digit, and cuts it to 55 characters. For example, "2nd queue!" becomes "2ndqueue" and
   * then gets the prefix. With the dash and eight digits added in create, names stay at most 64
   * characters.
   */
  private String sanitizeDisplayName(String displayName) {
    String filteredString = displayName.replaceAll("[^a-zA-Z0-9]", "");

    if (filteredString.isEmpty() || Character
        .isDigit(filteredString.charAt(0))) {
      filteredString = "Acme" + filteredString;
    }

    return filteredString
        .length() > 55 ? filteredString.substring(0, 55) : filteredString;
  }

  /**
   * Requires mode, displayName and message, plus configs or partitions; the queue checks that
   * follow depend on mode. Each failure is a 400 CpxServerException.
   */
  @VisibleForTesting
  public void validatePropertyConfigRequest(PropertyConfigRequest request)
      throws CpxServerException {
    if (request == null || request.getMode() == null
        || request.getDisplayName() == null ||
        (request.getConfigs() == null && request.getPartitions() == null)) {
      throw new CpxServerException(
          "One or more mandatory fields missing in request body.",
          Response.Status.BAD_REQUEST.getStatusCode()
      );
    }

    if (request.getMessage() == null) {
      throw new CpxServerException(
          "'message' field missing in request body.",
          Response.Status.BAD_REQUEST.getStatusCode()
      );
    }

    // A config of global configs only has no queues to check.
    if (request.getPartitions() == null) {
      return;
    }

    // WEIGHT needs a non-empty weight and a capacity percentage containing 'w': "3w" passes, "30"
    // fails.
    if (request.getMode() == PropertyConfigRequest.MODE.WEIGHT) {
      List<QueuePartitionEntity> partitions = request.getPartitions();
      for (QueuePartitionEntity partition : partitions) {
        List<SchedulerQueueEntity> queues = partition.getQueues();
        for (SchedulerQueueEntity queue : queues) {
          if (queue.getWeight() == null || queue.getWeight().isEmpty()) {
            throw new CpxServerException(
                "One or more queue properties is missing " +
                    "'weight' field for WEIGHT mode.",
                Response.Status.BAD_REQUEST.getStatusCode());
          }
          if (!StringUtils
              .containsAny(queue.getCapacity().getPercentage(), "w")) {
            throw new CpxServerException(
                "One or more queue properties is missing" +
                    " weight capacity of the form <value>w",
                Response.Status.BAD_REQUEST.getStatusCode());
          }
        }
      }
    } else if (request.getMode() == PropertyConfigRequest.MODE.ABSOLUTE) {
      // ABSOLUTE needs a non-empty resource in each queue's capacity.
      List<QueuePartitionEntity> partitions = request.getPartitions();
      for (QueuePartitionEntity partition : partitions) {
        List<SchedulerQueueEntity> queues = partition.getQueues();
        for (SchedulerQueueEntity queue : queues) {
          if (queue.getCapacity().getResource() == null ||
              queue.getCapacity().getResource().size() == 0) {
            throw new CpxServerException(
                "One or more queue properties is missing " +
                    "'resource' field for ABSOLUTE mode.",
                Response.Status.BAD_REQUEST.getStatusCode());
          }
        }
      }
    } else if (request.getMode() == PropertyConfigRequest.MODE.RELATIVE) {
      // RELATIVE needs a percentage made only of digits, per StringUtils.isNumeric: "40" passes,
      // while "40.5" and "-40" fail. Any other mode gets no queue checks.
      List<QueuePartitionEntity> partitions = request.getPartitions();
      for (QueuePartitionEntity partition : partitions) {
        List<SchedulerQueueEntity> queues = partition.getQueues();
        for (SchedulerQueueEntity queue : queues) {
          if (queue.getCapacity().getPercentage() == null ||
              queue.getCapacity().getPercentage().isEmpty()
              || !StringUtils
              .isNumeric(queue.getCapacity().getPercentage())) {
            throw new CpxServerException(
                "One or more queue properties is missing" +
                    " 'percentage' field or 'percentage' is non-numeric for RELATIVE mode.",
                Response.Status.BAD_REQUEST.getStatusCode());
          }
        }
      }
    }
  }

  /**
   * Copies the config service's name-to-version map into the cache, adding new entries and
   * overwriting existing ones; a null map leaves the cache unchanged.
   */
  private void getLatestVersions() throws CpxServerException {
    Map<String, Integer> versionMap =
        csConnector.getLatestVersionsMap(cluster.getId(), CONFIG_SET);

    if (versionMap != null) {
      for (Map.Entry<String, Integer> entry : versionMap.entrySet()) {
        latestVersions.put(entry.getKey(), entry.getValue());
      }
      LOGGER.info("Initialized latest versions: " +
          latestVersions.toString());
    } else {
      LOGGER.info("No pre-existing property configs in config-service");
    }
  }

  /**
   * Writes the message to both the class logger and the event logger, at error or info level to
   * match.
   */
  private void logEvent(String message, Boolean isError) {
    if (isError) {
      LOGGER.error(message);
      EventLogger.error(message);
    } else {
      LOGGER.info(message);
      EventLogger.info(message);
    }
  }

  /**
   * Expects a JSON object whose items array holds objects with name and value, and returns the
   * string value of the first item named configName. A null input or no matching item gives "",
   * which callers treat as an empty list.
   */
  private String extractConfigs(String currentCMStoreConfig, String configName)
      throws CpxServerException {
    if (currentCMStoreConfig == null) {
      return "";
    }

    JsonObject cmStoreConfigObject = new JsonParser()
        .parse(currentCMStoreConfig).getAsJsonObject();
    JsonArray cmStoreConfigItems = cmStoreConfigObject.get("items")
        .getAsJsonArray();

    String currentConfig = "";

    for (JsonElement configPropertyElement : cmStoreConfigItems) {

      if (configName.equals(configPropertyElement.getAsJsonObject()
          .get("name").getAsString())) {

        currentConfig = configPropertyElement.getAsJsonObject()
            .get("value").getAsString();
        break;
      }
    }
    return currentConfig;
  }

  /**
   * Writes the given list back as the whole CM value; callers pass the value they read before
   * their change.
   */
  public void recoverCMConfigurations(String propertyConfigs)
      throws CpxServerException {
    LOGGER.info("Recovering to previous configuration of CM Store, " +
        "since saving property configs to config store failed.");
    cmStoreConnector.saveConfigs(propertyConfigs, false, false, true);
  }

}
