/*
 * Manages scheduling rules, each of which ties a cron schedule to a named property config. A rule
 * is kept in three places: a Quartz job while it is enabled, one JSON object in a comma-joined
 * list stored in a CM Store item, and versioned entries in the config service. init must run
 * before any other method; on the first successful run it loads rule versions, builds the
 * in-memory maps and schedules the enabled rules. Create, update and delete change Quartz first,
 * then the CM Store list, then the config service, and undo earlier steps by hand when a later one
 * fails. Applying a rule's property config validates it against YARN, syncs the CM Store XML,
 * applies the change to YARN, and then saves a scheduler snapshot; a separate group of methods
 * parses the Quartz execution log into per-event maps.
 */
package com.wellerix.cpx.server.api.repositories;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerConfigPropertiesEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerPartitionEntity;
import com.wellerix.cpx.server.api.quartz.QuartzScheduler;
import com.wellerix.cpx.server.api.requests.PropertyConfigRequest;
import com.wellerix.cpx.server.api.requests.SchedulingRuleRequest;
import com.wellerix.cpx.server.api.res.CMStoreConnector;
import com.wellerix.cpx.server.api.res.ConfigServiceConnector;
import com.wellerix.cpx.server.api.res.SchedulerProperty;
import com.wellerix.cpx.server.api.res.YarnRMConnector;
import com.wellerix.cpx.server.api.responses.PropertyConfigResponse;
import com.wellerix.cpx.server.api.responses.SchedulingRuleConflictResponse;
import com.wellerix.cpx.server.api.responses.SchedulingRuleResponse;
import com.wellerix.cpx.server.api.responses.ValidateResponse;
import com.wellerix.cpx.server.api.utils.CommonUtils;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.CsvUtil;
import com.wellerix.cpx.server.api.utils.ResponseStatus;
import com.wellerix.cpx.server.api.utils.SchedulerQueueRequest;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jersey.api.client.ClientResponse;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

public class SchedulingRuleRepository {
  /**
   * Assigned in init; every config-service call passes cluster.getId(), so every other method
   * depends on init having run first.
   */
  private ClusterEntity cluster;
  private ConfigServiceConnector csConnector;
  /**
   * Static, so the config-service setup runs at most once per JVM even if init is called again. It
   * turns false only after every setup step succeeds, so a failed setup is retried on the next
   * init.
   */
  private static boolean firstRequest = true;
  /**
   * Static QuartzScheduler singleton, assigned in init and used for every job create, update,
   * removal and conflict query in this class.
   */
  private static QuartzScheduler scheduler;
  private YarnRMConnector rmConnector;
  private CMStoreConnector cmStoreConnector;
  /**
   * Used only by deleteUnusedPropertyConfig, to remove a property config that no rule counts as in
   * use.
   */
  private PropertyConfigRepository propertyConfigRepository;

  private static final Logger LOGGER = Logger.getLogger(SchedulingRuleRepository.class.getName());
  /**
   * Separate logger for rule executions. The layouts of its two messages in executeSchedulingRule
   * ("rule 'X' executed" and "rule failed for 'X'. Error:") are the token layouts that getRuleName
   * and generateErrorMessage expect.
   */
  private static final Logger EventLogger = Logger.getLogger("quartzEventLogger");

  // Map containing rule names and it's corresponding latest version.
  private static final Map<String, Integer> latestVersions = new ConcurrentHashMap<>();

  // Map containing rule names and it's corresponding display names.
  private static final Map<String, String> ruleNameMap = new ConcurrentHashMap<>();

  // Map containing property config name and count of rules using it.
  private final Map<String, Integer> propertyConfigsInUse = new ConcurrentHashMap<>();

  // Map containing list of rules for each property config.
  private final Map<String, List<String>> propertyConfigToRuleMap = new ConcurrentHashMap<>();

  /**
   * Config-service set that holds one versioned config per rule, keyed by the generated rule name.
   */
  private static final String SCHEDULING_RULE_CONFIG_SET = "schedulingRule";
  private static final String PROPERTY_CONFIG_SET = "propertyConfigs";
  /**
   * Set and config name under which applyPropertyConfig saves a snapshot of the scheduler
   * partitions and global configs after each successful apply.
   */
  private static final String CONFIG_SERVICE_CONFIG_SET_NAME = "scheduler";
  private static final String CONFIG_SERVICE_CONFIG_NAME = "allSchedulerData";
  private static final String CLUSTER_NOT_INIT = "Cluster env not initialized. Please check logs.";
  /**
   * Name of the CM Store item whose value is the capacity-scheduler XML that
   * compareMutationApiVersions reads its version from.
   */
  private static final String RM_CAPACITY_SCHEDULER_CONFIGURATION =
      "resourcemanager_capacity_scheduler_configuration";
  private static final int DEFAULT_QUARTZ_CONFLICT_TIMEFRAME = 365; // in days.
  /**
   * Read by getQuartzLogParsed; checkLogFilePresent looks for this exact path.
   */
  private static final String QUARTZ_EVENTS_LOGS_FILE_PATH =
      "/var/log/yarn/queuemanager/quartz-execution.log";
  /**
   * CM Store item whose value is a bare comma-joined list of rule JSON objects with no brackets.
   * The update, delete and disable code wraps it as {"items":[...]} to parse it.
   */
  private final String SCHEDULING_RULE_RESOURCE_NAME = "scheduling_rules_role_safety_valve";

  // Enabling this will check conflicts while creating or updating rules.
  private static final boolean QUARTZ_CONFLICT_CHECK = true;
  
  /**
   * Supplies the list of scheduler config property names that getSchedulerConfigs fetches from
   * YARN.
   */
  private CsvUtil csvHelper = new CsvUtil();

  /**
   * Private, so the only instance is the one LazyHolder builds on the first getInstance call.
   */
  private SchedulingRuleRepository() {
    // hide creator
  }

  private static class LazyHolder {
    /**
     * Initialization on Demand Holder This will be loaded only when
     * SchedulingRuleRepository.getInstance() is called.
     */
    public static final SchedulingRuleRepository instance = new SchedulingRuleRepository();
  }

  /**
   * Getter for SchedulingRuleRepository instance.
   */
  public static SchedulingRuleRepository getInstance() {
    return LazyHolder.instance;
  }

  /**
   * Rebuilds the connectors on every call, but configServiceSetup does its one-time loading only
   * while firstRequest is still true.
   */
  public void init(ClusterEntity cluster) {
    LOGGER.info("Initializing Scheduling Rules repository.");
    this.cluster = cluster;
    this.rmConnector = new YarnRMConnector(cluster);
    this.csConnector = new ConfigServiceConnector();
    scheduler = QuartzScheduler.getInstance();
    this.cmStoreConnector = new CMStoreConnector(cluster);
    this.propertyConfigRepository = PropertyConfigRepository.getInstance();

    configServiceSetup();
  }

  /**
   * The steps run in order, and a CpxServerException from any of them skips the rest, so the maps
   * may be only partly built and scheduling is skipped until a later init succeeds.
   */
  private void configServiceSetup() {
    if (firstRequest) {
      try {
        // setup config-service
        csConnector.setupConfigService(cluster.getId(), SCHEDULING_RULE_CONFIG_SET);

        // get current latest versions
        getLatestVersions();

        // build output and input maps for disablement purposes
        initializeConfigAndRuleMaps();

        // create quartz jobs for existing rules
        scheduleExistingRules();

        firstRequest = false;
      } catch (CpxServerException e) {
        LOGGER.error("Config Service Setup failed: " + e.getMessage());
      }
    }
  }

  /*
   * Create operation. Creates a quartz job for the new rule, checks for conflicts, then saves the
   * rule to the CM Store and the ConfigStore. Not atomic.
   */
  public ResponseStatus createSchedulingRule(String requestBody) throws CpxServerException {
    // Returns null when the cluster is not initialized, so callers must handle a null status as
    // well as error statuses.
    LOGGER.info("Creating Scheduling Rule");

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    // Check json body
    SchedulingRuleRequest request = null;
    String sanitizedDisplayName;
    try {
      // An empty body makes Gson return null, and the resulting NullPointerException from
      // getDisplayName is caught by the generic catch below and becomes a 400, like any other
      // parse or validation failure.
      request = new Gson().fromJson(requestBody, SchedulingRuleRequest.class);

      // create unique name/id
      sanitizedDisplayName = sanitizeDisplayName(request.getDisplayName());

      // Messages can be empty for rules.
      if (request.getMessage() == null) {
        // Defaulting the message here means the 'message field missing' check in
        // validateSchedulingRuleRequest never fails on create, unlike on update.
        request.setMessage("");
      }

      String errorInRequest = validateSchedulingRuleRequest(request);
      if (!errorInRequest.isEmpty()) {
        throw new CpxServerException(errorInRequest, Response.Status.BAD_REQUEST.getStatusCode());
      }
    } catch (Exception e) {
      LOGGER.error("Create Scheduling Rule operation failed. Invalid request body.");
      LOGGER.error("Error message: " + e.getMessage());
      // On a bad request the named property config is deleted, unless propertyConfigsInUse already
      // counts a rule that uses it.
      if (request != null && request.getConfigName() != null
          && !request.getConfigName().isEmpty()) {
        deleteUnusedPropertyConfig(request.getConfigName());
      }
      return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
          "Error parsing body. " + e.getMessage());
    }

    // random(8, false, true) draws eight digits with no letters. For example, "Night Shift #2"
    // gives "NightShift2-04718263". The loop redraws while the name is already in latestVersions,
    // which holds only names known to this process.
    String ruleName = sanitizedDisplayName + "-" + RandomStringUtils.random(8, false, true);
    while (latestVersions.containsKey(ruleName)) {
      ruleName = sanitizedDisplayName + "-" + RandomStringUtils.random(8, false, true);
    }
    request.setRuleName(ruleName);

    // Double quotes are removed from the message before request.toString() is spliced into the CM
    // Store list and the request is saved.
    String message = request.getMessage().replace("\"", "");
    request.setMessage(message);

    // Check if property config exists and is valid
    try {
      // A missing property config fails the create with a 400. An invalid one still lets the rule
      // be saved, but disabled, so no Quartz job is created for it below.
      PropertyConfigResponse response = csConnector.getSinglePropertyConfig(cluster.getId(),
          PROPERTY_CONFIG_SET, request.getConfigName());
      if (response == null) {
        LOGGER.error("Config Name '" + request.getConfigName() + "' does not exist.");
        return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
            "Config Name '" + request.getConfigName() + "' does not exist.");
      } else {
        // check if valid
        if (!response.isValid()) {
          LOGGER.warn(
              "Property config '" + request.getConfigName() + "' is invalid, setting rule to "
                  + "disabled.");
          request.setEnabled(false);
        }
      }
    } catch (CpxServerException e) {
      LOGGER.error("Create Scheduling Rule operation failed. Failed to create new config.");
      LOGGER.error("Error message: " + e.getMessage());
      deleteUnusedPropertyConfig(request.getConfigName());
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    // Create new job in Quartz
    if (request.isEnabled()) {
      try {
        scheduler.createNewSchedulingRuleJob(ruleName, request.getConfigName(),
            request.getCronSchedule(), request.getDisplayName());

        if (QUARTZ_CONFLICT_CHECK) {
          if (hasSchedulingConflicts(ruleName)) {
            LOGGER.info(
                "Scheduling conflicts found. Setting 'hasConflicts' to true and " + "disabling " +
                    "rule.");
            request.setHasConflicts(true);
            scheduler.disableSchedulingRule(ruleName);
            request.setEnabled(false);
          }
        }
      } catch (SchedulerException e) {
        LOGGER.error("Failed to create New Scheduling Rule Job.");
        LOGGER.error("Error message: " + e.getMessage());
        deleteUnusedPropertyConfig(request.getConfigName());
        return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
            "Failed to create New Scheduling Rule Job " + "for '" + request
                .getDisplayName() + "'. " + e
                .getMessage());
      }
    }

    // Snapshot of the CM Store rule list before the new rule is appended; recoverCMConfigurations
    // writes it back if the config-service save fails.
    String initialSchedulingRules = null;
    try {
      String currentCMStoreConfig = null;
      // With no connector or no response, currentCMStoreConfig stays null and
      // extractConfigsOrRules returns "", so the new rule becomes the only list element.
      if (cmStoreConnector != null) {
        ClientResponse clientResponse = cmStoreConnector.getConfigs(false, true, false);
        if (clientResponse != null) {
          currentCMStoreConfig = clientResponse.getEntity(String.class);

        }
      }

      String schedulingRules = extractConfigsOrRules(currentCMStoreConfig,
          SCHEDULING_RULE_RESOURCE_NAME);

      // kept to restore the CM configuration if saving to the config store fails
      initialSchedulingRules = schedulingRules;

      // Appends with a comma when the list is not empty. For example, {"ruleName":"A-1"} becomes
      // {"ruleName":"A-1"},{...new rule...}.
      if (schedulingRules.length() > 0 && !schedulingRules.equals("") && !schedulingRules
          .isEmpty() && schedulingRules != null) {
        schedulingRules = schedulingRules + "," + request.toString();
      } else {
        schedulingRules = request.toString();
      }
      // The flags (false, true, false) select the same CM Store entry that getConfigs read above.
      // The capacity-scheduler XML uses (true, false, false) instead.
      cmStoreConnector.saveConfigs(schedulingRules, false, true, false);
    } catch (CpxServerException e) {
      LOGGER.error("Storing Scheduling Rule to CM operation failed. Failed to create new " +
          "config.");
      LOGGER.error("Error message: " + e.getMessage());
      // The rule was not saved, so the job created above must not fire.
      if (request.isEnabled()) {
        try {
          scheduler.disableSchedulingRule(ruleName);
        } catch (SchedulerException ex) {
          LOGGER.error("Failed to unschedule job for rule '" + ruleName + "'.");
        }
      }
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    int versionNum;
    // Save rule config
    try {
      // The in-memory maps are updated only after the config service accepts the rule, so a failed
      // create leaves no entry in latestVersions, ruleNameMap or the usage maps.
      versionNum = csConnector.createNewConfig(cluster.getId(), SCHEDULING_RULE_CONFIG_SET,
          ruleName, request, false, request.getMessage());

      // update in-memory maps
      latestVersions.put(ruleName, versionNum);
      ruleNameMap.put(ruleName, request.getDisplayName());

      // update propertyConfigsToRule Map
      addToPropertyConfigsToRuleMap(request.getConfigName(), ruleName);

      // update propertyConfigsInUse
      int count = propertyConfigsInUse.containsKey(request.getConfigName()) ?
          propertyConfigsInUse.get(request.getConfigName()) :
          0;
      // Increments the count of rules using this config; for example, a config already used by 2
      // rules goes to 3.
      propertyConfigsInUse.put(request.getConfigName(), count + 1);

    } catch (CpxServerException e) {
      LOGGER.error("Create Scheduling Rule operation failed. Failed to create new config.");
      LOGGER.error("Error message: " + e.getMessage());
      // The rule was not saved, so the job created above must not fire.
      if (request.isEnabled()) {
        try {
          scheduler.disableSchedulingRule(ruleName);
        } catch (SchedulerException ex) {
          LOGGER.error("Failed to unschedule job for rule '" + ruleName + "'.");
        }
      }
      // Undo order: remove the job, remove the property config if no rule counts it, then restore
      // the CM Store list from the snapshot.
      deleteUnusedPropertyConfig(request.getConfigName());
      recoverCMConfigurations(initialSchedulingRules);
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }
    return new ResponseStatus(Response.Status.OK.getStatusCode(),
        "Created Scheduling Rule successfully");
  }

  // Get all scheduling rules
  public List<SchedulingRuleResponse> getSchedulingRules() throws CpxServerException {
    // Returns null before cluster init; config-service errors are logged and rethrown unchanged.
    LOGGER.info("Getting all scheduling rules");

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    // The empty list is replaced by the connector's result; it would only be returned as-is if
    // that assignment were skipped.
    List<SchedulingRuleResponse> response = new ArrayList<>();
    try {
      response = csConnector.getSchedulingRules(cluster.getId(), SCHEDULING_RULE_CONFIG_SET);
    } catch (CpxServerException e) {
      LOGGER.error("List Scheduling Rule operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      throw e;
    }
    return response;
  }

  // Get scheduling rule
  public SchedulingRuleResponse getSchedulingRule(int ruleId) throws CpxServerException {
    // Looks up by numeric id, unlike the other methods here, which use the generated rule name.
    // Returns null before cluster init.
    LOGGER.info("Getting single scheduling rule");
    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    SchedulingRuleResponse response;
    try {
      response =
          csConnector.getSchedulingRule(cluster.getId(), SCHEDULING_RULE_CONFIG_SET, ruleId);
    } catch (CpxServerException e) {
      LOGGER.error("Get Single Scheduling Rule operation failed for rule with ID: " + ruleId);
      LOGGER.error("Error message: " + e.getMessage());
      throw e;
    }
    return response;
  }

  // update scheduling rule
  public ResponseStatus updateSchedulingRule(String ruleName, String requestBody)
      throws CpxServerException {
    // Flow: check existence, parse and validate, check the property config, update Quartz, rewrite
    // the CM Store list, then save a new config-service version.
    LOGGER.info("Updating Scheduling Rule '" + ruleName + "'");
    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    // validate rule exists
    if (!latestVersions.containsKey(ruleName)) {
      // Existence is judged from latestVersions alone, which is filled at setup and on create.
      LOGGER.info("Failed to update scheduling rule. '" + ruleName + "' not found.");
      return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
          "Scheduling rule not found.");
    }

    // Check json body
    SchedulingRuleRequest request;
    try {
      // Unlike create, a null message is not defaulted here, so a body without "message" is
      // rejected with a 400 by validateSchedulingRuleRequest.
      request = new Gson().fromJson(requestBody, SchedulingRuleRequest.class);
      String errorInRequest = validateSchedulingRuleRequest(request);
      if (!errorInRequest.isEmpty()) {
        throw new CpxServerException(errorInRequest, Response.Status.BAD_REQUEST.getStatusCode());
      }
    } catch (Exception e) {
      LOGGER.error("Update Scheduling Rule operation failed. Invalid request body.");
      LOGGER.error("Error message: " + e.getMessage());
      return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
          "Error parsing body. " + e.getMessage());
    }
    // The name from the caller replaces any ruleName in the body, so a rule cannot be renamed
    // through this method.
    request.setRuleName(ruleName);

    // Check if property config exists and is valid
    try {
      // Same existence and validity check as in create. An invalid config forces the rule to
      // disabled, which makes the Quartz step below remove its job.
      PropertyConfigResponse response = csConnector.getSinglePropertyConfig(cluster.getId(),
          PROPERTY_CONFIG_SET, request.getConfigName());
      if (response == null) {
        LOGGER.error("Config Name '" + request.getConfigName() + "' does not exist.");
        return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
            "Config Name '" + request.getConfigName() + "' does not exist.");
      } else {
        // check if valid
        if (!response.isValid()) {
          LOGGER.warn(
              "Property config '" + request.getConfigName() + "' is invalid, setting rule to "
                  + "disabled.");
          request.setEnabled(false);
        }
      }
    } catch (CpxServerException e) {
      LOGGER.error("Update Scheduling Rule operation failed. Failed to update existing config.");
      LOGGER.error("Error message: " + e.getMessage());
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    // If rule disabled, disable quartz rule and save config and return.
    // If enabled, create or replace the scheduled rule.
    try {
      // A disabled rule loses its job; an enabled one has its job replaced or created. If
      // conflicts are then found, the job is removed, the rule is saved disabled and its accepted
      // conflicts are cleared, so an earlier acceptance does not carry over.
      if (!request.isEnabled()) {
        scheduler.disableSchedulingRule(ruleName);
      } else {
        // if job exists, replace, otherwise create new
        if (scheduler.schedulingRuleJobExists(ruleName)) {
          scheduler.updateSchedulingRuleJob(ruleName, request.getConfigName(),
              request.getCronSchedule(), request.getDisplayName());
        } else {
          scheduler.createNewSchedulingRuleJob(ruleName, request.getConfigName(),
              request.getCronSchedule(), request.getDisplayName());
        }
        if (QUARTZ_CONFLICT_CHECK) {
          if (hasSchedulingConflicts(ruleName)) {
            LOGGER.info(
                "Scheduling conflicts found. Setting 'hasConflicts' to true and " + "disabling " +
                    "rule.");
            request.setHasConflicts(true);
            scheduler.disableSchedulingRule(ruleName);
            request.setEnabled(false);
            request.setAcceptedConflicts(new ArrayList<>());
          }
        }
      }
    } catch (SchedulerException e) {
      LOGGER.error("Failed to update Quartz job for Scheduling Rule '" + ruleName + "'");
      LOGGER.error("Error message: " + e.getMessage());
      return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          "Failed to update Quartz job for scheduling rule '" + ruleName + "'. " + e.getMessage());
    }

    // Snapshot of the CM Store list before the rewrite, restored if the config-service save below
    // fails.
    String initialSchedulingRules = null;
    // Write the configurations for Scheduling Rules to CM Store
    try {
      String currentCMStoreConfig = null;
      if (cmStoreConnector != null) {
        ClientResponse clientResponse = cmStoreConnector.getConfigs(false, true, false);
        if (clientResponse != null) {
          currentCMStoreConfig = clientResponse.getEntity(String.class);
        }
      }

      // Since there is no fixed length with the safety value, iterate through,
      // and chain the strings
      String schedulingRules = extractConfigsOrRules(currentCMStoreConfig,
          SCHEDULING_RULE_RESOURCE_NAME);
      initialSchedulingRules = schedulingRules;

      // Quotes are stripped here too, before request.toString() is spliced into the list.
      String message = request.getMessage().replace("\"", "");
      request.setMessage(message);

      // Wraps the bare list so Gson can parse it. For example, {"ruleName":"A"},{"ruleName":"B"}
      // becomes { "items" : [{"ruleName":"A"},{"ruleName":"B"}] }. An empty list parses to an
      // empty array.
      String parsingString = " { \"items\" : [" + schedulingRules + "] }";
      JsonObject cmSchedulingRulesConfigObject = new JsonParser().parse(parsingString)
          .getAsJsonObject();
      JsonArray cmSchedulingRulesItems =
          cmSchedulingRulesConfigObject.get("items").getAsJsonArray();

      String updatedRule = "";
      // Rebuilds the list in its original order and swaps in the new request JSON where the
      // trimmed ruleName matches. A rule that is absent from the CM list is not added by this
      // loop.
      for (JsonElement schedulingRule : cmSchedulingRulesItems) {
        if (ruleName.equals(schedulingRule.getAsJsonObject().get("ruleName").getAsString().trim())) {
          if (updatedRule.equals("")) {
            updatedRule = updatedRule + request.toString();
          } else {
            updatedRule = updatedRule + "," + request.toString();
          }
        } else {
          if (updatedRule.equals("")) {
            updatedRule = updatedRule + schedulingRule;
          } else {
            updatedRule = updatedRule + "," + schedulingRule;
          }
        }
      }
      // Writes the rebuilt list back to the same CM Store entry.
      cmStoreConnector.saveConfigs(updatedRule, false, true, false);
    } catch (CpxServerException e) {
      LOGGER.error("Storing Scheduling Ruleto CM operation failed. Failed to update existing " +
          "config.");
      LOGGER.error("Error message: " + e.getMessage());
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    // save config
    try {
      // get original rule
      SchedulingRuleResponse origRule =
          csConnector.getSchedulingRule(cluster.getId(), SCHEDULING_RULE_CONFIG_SET, ruleName);
      // preserve accepted conflicts if rule stays enabled.
      if (request.isEnabled()) {
        request.setAcceptedConflicts(origRule.getAcceptedConflicts());
      }

      // Returns the new version number, which replaces the cached one in latestVersions.
      int updatedVersionNum =
          csConnector.saveNewVersion(cluster.getId(), SCHEDULING_RULE_CONFIG_SET, ruleName,
              request, request.getMessage());

      latestVersions.put(ruleName, updatedVersionNum);
      ruleNameMap.put(ruleName, request.getDisplayName());

      // if config is updated, update propertyConfigsInUse
      if (origRule.getConfigName() != request.getConfigName()) {
        // Moves the rule's count and list entry from the old config to the new one. If both names
        // are equal, the decrement and increment cancel out and the counts stay the same.
        updatePropertyConfigsInUse(origRule.getConfigName(), request.getConfigName());
        updatePropertyConfigsToRuleMap(origRule.getConfigName(), request.getConfigName(), ruleName);
      }
    } catch (CpxServerException e) {
      LOGGER.error("Update Scheduling Rule operation failed. Failed to update existing " +
          "config.");
      LOGGER.error("Error message: " + e.getMessage());
      // Puts back the CM Store list that was read before this update.
      recoverCMConfigurations(initialSchedulingRules);
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    return new ResponseStatus(Response.Status.OK.getStatusCode(),
        "Updated Scheduling Rule '" + ruleName + "' successfully.");
  }

  // Delete operation. Removes the quartz job, the CM Store entry and the config-store entry.
  public ResponseStatus deleteSchedulingRule(String ruleName) throws CpxServerException {
    // Flow: remove the Quartz job, drop the rule from the CM Store list, delete the config-service
    // entry, then update the in-memory maps.
    LOGGER.info("Deleting Scheduling Rule '" + ruleName + "'");

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    // validate rule exists
    if (!latestVersions.containsKey(ruleName)) {
      LOGGER.error("Failed to delete scheduling rule. '" + ruleName + "' not found.");
      return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
          "Scheduling rule '" + ruleName + "' not found.");
    }

    // quartz delete
    try {
      // Only enabled rules have a job, so a disabled rule skips this step.
      if (scheduler.schedulingRuleJobExists(ruleName)) {
        scheduler.disableSchedulingRule(ruleName);
        LOGGER.info("Deleted scheduler job for '" + ruleName + "'.");
      }
    } catch (SchedulerException e) {
      LOGGER.error("Failed to delete Quartz job for Scheduling Rule '" + ruleName + "'");
      LOGGER.error("Error message: " + e.getMessage());
      return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          "Failed to delete Quartz job for scheduling rule '" + ruleName + "'. " + e.getMessage());
    }

    // Delete the unused configurations for Scheduling Rules from CM Store
    String initialSchedulingRules = null;
    try {
      String currentCMStoreConfig = null;
      if (cmStoreConnector != null) {
        ClientResponse clientResponse = cmStoreConnector.getConfigs(false, true, false);
        if (clientResponse != null) {
          currentCMStoreConfig = clientResponse.getEntity(String.class);
        }
      }

      // Since there is no fixed length with the safety value, iterate through,
      // and chain the strings
      String schedulingRules = extractConfigsOrRules(currentCMStoreConfig,
          SCHEDULING_RULE_RESOURCE_NAME);

      initialSchedulingRules = schedulingRules;

      // Same wrapping as in update, so the stored list can be filtered element by element.
      String parsingString = " { \"items\" : [" + schedulingRules + "] }";
      JsonObject cmSchedulingRulesConfigObject = new JsonParser().parse(parsingString)
          .getAsJsonObject();
      JsonArray cmSchedulingRulesItems =
          cmSchedulingRulesConfigObject.get("items").getAsJsonArray();

      String updatedRule = "";
      for (JsonElement schedulingRule : cmSchedulingRulesItems) {
        // Skips the element whose ruleName exactly matches and rejoins the rest with commas,
        // keeping their order.
        if (ruleName.equals(schedulingRule.getAsJsonObject().get("ruleName").getAsString())) {
          continue;
        }
        if (updatedRule.equals("")) {
          updatedRule = updatedRule + schedulingRule;
        } else {
          updatedRule = updatedRule + "," + schedulingRule;
        }
      }
      cmStoreConnector.saveConfigs(updatedRule, false, true, false);
    } catch (CpxServerException e) {
      LOGGER.error("Delete Scheduling Rule operation failed for CM Store.");
      LOGGER.error("Error message: " + e.getMessage());
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }
    // delete config, and return accordingly.
    SchedulingRuleResponse origRule;
    ClientResponse response;
    try {
      // The stored rule is read before the delete so its config name is known when the usage maps
      // are updated below.
      origRule =
          csConnector.getSchedulingRule(cluster.getId(), SCHEDULING_RULE_CONFIG_SET, ruleName);
      response =
          csConnector.deleteConfig(cluster.getId(), SCHEDULING_RULE_CONFIG_SET, ruleName);
    } catch (CpxServerException e) {
      LOGGER.error("Delete Scheduling Rule operation failed.");
      LOGGER.error("Error message: " + e.getMessage());
      recoverCMConfigurations(initialSchedulingRules);
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }

    // The maps are changed only on a 200 from the config service; any other status is passed back
    // to the caller.
    if (response.getStatus() == Response.Status.OK.getStatusCode()) {
      // successful delete
      // update in-memory maps
      latestVersions.remove(ruleName);
      ruleNameMap.remove(ruleName);

      // update propertyConfigToRule map
      List<String> rulesList = propertyConfigToRuleMap.get(origRule.getConfigName());
      // Removes the rule from its config's list; the config keeps its key even if the list becomes
      // empty.
      rulesList.remove(ruleName);
      propertyConfigToRuleMap.put(origRule.getConfigName(), rulesList);

      // update propertyConfigsInUse
      int count = propertyConfigsInUse.get(origRule.getConfigName());
      // A count of 1 removes the key instead of storing 0, so propertyConfigInUse stays true only
      // while at least one rule uses the config.
      if (count > 1) {
        propertyConfigsInUse.put(origRule.getConfigName(), --count);
      } else {
        propertyConfigsInUse.remove(origRule.getConfigName());
      }

      LOGGER.info("Deleted scheduling rule '" + ruleName + "' successfully.");
      return new ResponseStatus(Response.Status.OK.getStatusCode(),
          "Deleted Scheduling Rule '" + ruleName + "' successfully.");
    } else {
      // unsuccessful delete. return error.
      LOGGER.error("Failed to delete scheduling rule '" + ruleName + "'. " + response.toString());
      return new ResponseStatus(response.getStatus(),
          "Failed to delete Scheduling Rule '" + ruleName + "'. " + "Please check logs for " +
              "more details.");
    }
  }

  public List<SchedulingRuleConflictResponse> getSchedulingRuleConflicts(String ruleName,
      String startTime, String endTime) throws CpxServerException, NumberFormatException {
    // Returns the rule's stored accepted conflicts if it has any; otherwise it computes fresh
    // conflicts from Quartz over the requested window.
    LOGGER.info("Getting Scheduling Conflicts for '" + ruleName + "'");

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    // validate rule exists
    if (!latestVersions.containsKey(ruleName)) {
      LOGGER.error("Failed to get scheduling conflicts. '" + ruleName + "' not found.");
      throw new CpxServerException("Scheduling rule '" + ruleName + "' not found.",
          Response.Status.BAD_REQUEST.getStatusCode());
    }

    SchedulingRuleResponse schedulingRule;
    try {
      schedulingRule =
          csConnector.getSchedulingRule(cluster.getId(), SCHEDULING_RULE_CONFIG_SET, ruleName);

      // if conflicts were previously accepted, return the previously accepted conflicts.
      List<SchedulingRuleConflictResponse> response = schedulingRule.getAcceptedConflicts();
      // Once conflicts have been accepted, they are returned as they were stored, and the start
      // and end times are ignored.
      if (response != null && response.size() > 0) {
        LOGGER.info(
            "Found accepted conflicts for '" + ruleName + "'. Returning previously accepted " +
                "conflicts.");
        return response;
      }

    } catch (CpxServerException e) {
      LOGGER.error("Get scheduling rule conflicts failed. Failed to fetch existing accepted " +
          "conflicts.");
      LOGGER.error("Error message: " + e.getMessage());
      throw e;
    }

    Date startDate;
    Date endDate;
    try {
      // parse date from query params, otherwise use defaults.
      if (startTime != null && !startTime.isEmpty()) {
        // Times are epoch milliseconds given as strings. With no end, the window is start plus 365
        // days; with no start, it begins now.
        startDate = new Date(Long.parseLong(startTime));
      } else {
        LOGGER.info("Start time not specified in query param, taking current date-time as start " +
            "time.");
        startDate = new Date();
      }
      if (endTime != null && !endTime.isEmpty()) {
        endDate = new Date(Long.parseLong(endTime));
      } else {
        endDate = DateUtils.addDays(startDate, DEFAULT_QUARTZ_CONFLICT_TIMEFRAME);
      }
    } catch (NumberFormatException e) {
      LOGGER.error("Get Scheduling conflict failed. Error in parsing date.");
      LOGGER.error("Error message: " + e.getMessage());
      // Rethrown with a fixed message, so the caller sees which step failed but not the bad value.
      throw new NumberFormatException(
          "Get Scheduling conflict failed. Error in parsing date provided in query.");
    }

    // Records whether this call created the job, so that the finally block removes only a job that
    // this call added.
    boolean created = false;
    try {
      // A disabled rule has no job, so one is created from the stored rule just long enough to
      // query conflicts.
      if (!scheduler.schedulingRuleJobExists(ruleName)) {
        LOGGER.info("Scheduling rule job not found in quartz. Temporarily creating a quartz job.");
        scheduler.createNewSchedulingRuleJob(ruleName, schedulingRule.getConfigName(),
            schedulingRule.getCronSchedule(), schedulingRule.getDisplayName());
        created = true;
      }

      return scheduler.getSchedulingConflict(ruleName, startDate, endDate, ruleNameMap);
    } catch (SchedulerException e) {
      LOGGER.error("Failed to get scheduling conflicts from Quartz for '" + ruleName + "'.");
      LOGGER.error("Error message: " + e.getMessage());
      throw new CpxServerException("Failed to get scheduling conflicts from Quartz for " +
          "'" + ruleName + "'. Error message: " + e.getMessage(),
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    } finally {
      // The finally block runs after the conflict list has been computed and also after a
      // SchedulerException, so a temporary job never outlives this call.
      if (created) {
        // if temporarily created, need to delete, also when the conflicts could not be read.
        try {
          scheduler.disableSchedulingRule(ruleName);
        } catch (SchedulerException e) {
          LOGGER.error("Failed to unschedule job for rule '" + ruleName + "'.");
        }
      }
    }
  }

  public ResponseStatus acceptSchedulingConflicts(String ruleName) throws CpxServerException {
    // Unlike getSchedulingRuleConflicts, the job created or found here is kept, because the rule
    // is saved enabled below.
    LOGGER.info("Accepting scheduling conflicts and enabling rule '" + ruleName + "'");

    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }

    // validate rule exists
    if (!latestVersions.containsKey(ruleName)) {
      LOGGER.error("Failed to accept scheduling conflicts. '" + ruleName + "' not found.");
      throw new CpxServerException("Scheduling rule '" + ruleName + "' not found.",
          Response.Status.BAD_REQUEST.getStatusCode());
    }

    SchedulingRuleResponse schedulingRule;
    try {
      schedulingRule =
          csConnector.getSchedulingRule(cluster.getId(), SCHEDULING_RULE_CONFIG_SET, ruleName);
    } catch (CpxServerException e) {
      LOGGER.error("Accept scheduling conflicts failed.");
      LOGGER.error("Error message: " + e.getMessage());
      throw new CpxServerException("Accept scheduling conflicts failed. Error: " + e.getMessage(),
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    // The accepted window always runs from now to 365 days ahead; the caller cannot choose it.
    Date startDate;
    Date endDate;
    List<SchedulingRuleConflictResponse> schedulingConflicts;
    try {
      startDate = new Date();
      endDate = DateUtils.addDays(startDate, DEFAULT_QUARTZ_CONFLICT_TIMEFRAME);

      // make sure job exists in quartz
      if (!scheduler.schedulingRuleJobExists(ruleName)) {
        scheduler.createNewSchedulingRuleJob(ruleName, schedulingRule.getConfigName(),
            schedulingRule.getCronSchedule(), schedulingRule.getDisplayName());
      }

      // get list of accepted conflicts using current conf
      schedulingConflicts =
          scheduler.getSchedulingConflict(ruleName, startDate, endDate, ruleNameMap);

    } catch (SchedulerException e) {
      LOGGER.error("Failed to get scheduling conflicts from Quartz for '" + ruleName + "'.");
      LOGGER.error("Error message: " + e.getMessage());
      throw new CpxServerException("Failed to get scheduling conflicts from Quartz for " +
          "'" + ruleName + "'. Error message: " + e.getMessage(),
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    // build the enabled rule with the accepted conflicts
    SchedulingRuleRequest updatedRule = new SchedulingRuleRequest(schedulingRule.getDisplayName(),
        schedulingRule.getDescription(), true, schedulingRule.getConfigName(),
        schedulingRule.getCronSchedule(), "Accepting conflicts and enabling rule", true,
        schedulingConflicts);

    try {
      // Only latestVersions is updated here; ruleNameMap and the usage maps are unchanged because
      // the display name and config stay the same.
      int updatedVersionNum =
          csConnector.saveNewVersion(cluster.getId(), SCHEDULING_RULE_CONFIG_SET, ruleName,
              updatedRule, updatedRule.getMessage());
      latestVersions.put(ruleName, updatedVersionNum);
    } catch (CpxServerException e) {
      // if failed, delete quartz rule and return error
      LOGGER.error("Accept scheduling conflicts failed for '" + ruleName + "'. Failed to save to" +
          " config-store. Error: " + e.getMessage());
      // If the save fails, the job is removed so that the rule, still disabled in storage, does
      // not fire.
      try {
        scheduler.disableSchedulingRule(ruleName);
      } catch (SchedulerException se) {
        LOGGER.error("Failed to unschedule job for rule '" + ruleName + "'.");
      }
      throw new CpxServerException("Accept scheduling conflicts failed for '" + ruleName + "'. " +
          "Failed to save" + " to config-store. Error: " + e.getMessage(),
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    return new ResponseStatus(Response.Status.OK.getStatusCode(),
        "Successfully accepted scheduling conflicts and enabled rule '" + ruleName + "'.");
  }

  /**
   * Method used by Quartz rules to execute and apply property config.
   */
  public void executeSchedulingRule(String ruleName, String propertyConfigName) {
    // Errors are logged to both loggers and never thrown, so whatever calls this method does not
    // see a failure.
    LOGGER.info("Executing Scheduling Rule '" + ruleName + "' for property config '"
        + propertyConfigName + "'.");
    try {
      applyPropertyConfig(propertyConfigName);
    } catch (CpxServerException e) {
      EventLogger.error("Execution of scheduling rule failed for '" + ruleName + "'. Error: " + e
          .getMessage());
      LOGGER.error("Execute scheduling rule failed for '" + ruleName + "'.");
      LOGGER.error("Error message: " + e.getMessage());
      return;
    }
    EventLogger.info("Scheduling rule '" + ruleName + "' executed successfully. Applied property "
        + "configuration '" + propertyConfigName + "'.");
    LOGGER.info(
        "Scheduling rule '" + ruleName + "' executed successfully. Applied property configuration "
            + "'" + propertyConfigName + "'.");
  }

  // Should only be called from executeSchedulingRule
  public void applyPropertyConfig(String propertyConfigName) throws CpxServerException {
    // Steps in order: load the property config, validate it against YARN, sync the CM Store XML,
    // apply the change to YARN, then save a scheduler snapshot to the config service. Any step
    // before the snapshot can throw.
    LOGGER.info("Applying property config '" + propertyConfigName + "'.");
    // get property config from configstore
    PropertyConfigResponse propertyConfig = csConnector.getSinglePropertyConfig(cluster.getId(),
        PROPERTY_CONFIG_SET, propertyConfigName);

    // A config deleted after the rule was created ends up here; the caller logs it as a failed
    // execution.
    if (propertyConfig == null) {
      LOGGER.info("property config null.");
      throw new CpxServerException("Property Config '" + propertyConfigName + "' does not exist.",
          Response.Status.BAD_REQUEST.getStatusCode());
    }

    // get list of partitions and queue properties
    List<SchedulerQueueRequest> schedulerQueueRequests = PropertyConfigRequest
        .convertToSchedulerQueueRequests(propertyConfig.getPartitions());
    Map<String, String> configPropertiesMap = new HashMap<>();
    if (propertyConfig.getConfigs() != null) {
      configPropertiesMap = propertyConfig.configsAsMap();
    }

    // validateApi returns either a ResponseStatus on a non-200 response or a ValidateResponse
    // whose new version id is reused for the real apply.
    Object validateApiResponse = null;
    long newVersionId = -1;
    try {
      validateApiResponse = validateApi(schedulerQueueRequests, configPropertiesMap);
      if (validateApiResponse instanceof ResponseStatus) {
        throw new CpxServerException(
            " YARN validation of property configuration " + propertyConfigName + " failed.",
            Response.Status.BAD_REQUEST.getStatusCode());
      }
      newVersionId = ((ValidateResponse) validateApiResponse).getNewVersionId();
    } catch (CpxServerException e) {
      LOGGER.error(
          "YARN validation of property configuration " + propertyConfigName + "' failed.");
      throw e;
    }

    String previousConfigXml;
    try {
      // Returns the XML that was replaced, so it can be written back if YARN refuses the change.
      previousConfigXml = syncCMStore((ValidateResponse) validateApiResponse);
    } catch (CpxServerException e) {
      LOGGER.error(
          "Failed to sync with CM Store while applying property config '" + propertyConfigName
              + "'");
      throw e;
    }

    try {
      // Same call as validateApi, but with the new version id and the last flag set to false.
      rmConnector.batchOperation(schedulerQueueRequests, configPropertiesMap,
          String.valueOf(newVersionId), false);
    } catch (CpxServerException e) {
      // The CM Store gets its old XML back before the YARN error is rethrown; a failed restore is
      // only logged.
      restoreCMStore(previousConfigXml);
      throw e;
    }

    // Save new schedule data to config service.
    Map<String, List<SchedulerPartitionEntity>> schedulerPartitionEntities =
        getAllSchedulerPartitions();
    Map<String, List<SchedulerProperty>> schedulerConfigs = getSchedulerConfigs();

    if (schedulerPartitionEntities != null && schedulerConfigs != null) {
      // Produces {"allSchedulerData": [partitions map, configs map]} through prepareVersionData.
      Map<String, List<Object>> configData = prepareVersionData(CONFIG_SERVICE_CONFIG_NAME,
          schedulerPartitionEntities, schedulerConfigs);
      String message = "Applying property configuration " + propertyConfigName;
      csConnector.saveNewVersion(cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME,
          CONFIG_SERVICE_CONFIG_NAME, configData, message);
    }
  }

  /*
   * Method called by PropertyConfigRepository when associated Property Config is invalidated.
   */
  public void disableSchedulingRule(String configName) {
    // Runs each rule on the config in turn: read it, skip it if already disabled, remove its job,
    // rewrite its CM Store entry as disabled, then save a disabled version. Any failure returns at
    // once and leaves the rest of the list unchanged.
    if (configName == null || configName.isEmpty()) {
      LOGGER.error("configName cannot be null or empty.");
      return;
    }

    // Configs that no rule has used have no key here, so there is nothing to disable.
    if (!propertyConfigToRuleMap.containsKey(configName)) {
      LOGGER.info("Associated scheduling rule(s) for config does not exist. No " + "rule(s) to disable.");
      return;
    }

    List<String> rulesList = propertyConfigToRuleMap.get(configName);

    // The list is a CopyOnWriteArrayList, so this loop reads a snapshot while create or delete
    // calls add or remove names.
    for (String ruleName : rulesList) {
      // get rule from config service
      SchedulingRuleResponse rule;
      try {
        rule =
            csConnector.getSchedulingRule(cluster.getId(), SCHEDULING_RULE_CONFIG_SET, ruleName);
      } catch (CpxServerException e) {
        LOGGER.error("Failed to get scheduling Rule '" + ruleName + "' from config-store for " + "disabling rule during revalidation.");
        LOGGER.error("Error message: " + e.getMessage());
        return;
      }

      if (!rule.isEnabled()) {
        LOGGER.info("Associated scheduling rule already disabled.");
        continue;
      }

      try {
        scheduler.disableSchedulingRule(ruleName);
      } catch (SchedulerException e) {
        LOGGER.error(
            "Failed to disable scheduling rule '" + ruleName + "' during " + "revalidation.");
        LOGGER.error("Error message: " + e.getMessage());
        return;
      }

      // save updated rule as a new version.
      String message = "Disabling rule due to invalidated config during revalidation";
      // The disabled copy keeps hasConflicts and the accepted conflicts, so enabling it again
      // later does not lose them.
      SchedulingRuleRequest schedulingRuleRequest =
          new SchedulingRuleRequest(rule.getDisplayName(), rule.getDescription(), false,
              rule.getConfigName(), rule.getCronSchedule(), message, rule.isHasConflicts(),
              rule.getAcceptedConflicts());

      try {
        String currentCMStoreConfig = null;
        if (cmStoreConnector != null) {
          ClientResponse clientResponse = cmStoreConnector.getConfigs(false, true, false);
          if (clientResponse != null) {
            currentCMStoreConfig = clientResponse.getEntity(String.class);
          }
        }

        String schedulingRules = extractConfigsOrRules(currentCMStoreConfig,
            SCHEDULING_RULE_RESOURCE_NAME);

        // Same wrap-and-rebuild as in updateSchedulingRule: the matching element is replaced by
        // the disabled request, and the others are kept in order.
        String parsingString = " { \"items\" : [" + schedulingRules + "] }";
        JsonObject cmSchedulingRulesConfigObject = new JsonParser().parse(parsingString).getAsJsonObject();
        JsonArray cmSchedulingRulesItems = cmSchedulingRulesConfigObject.get("items").getAsJsonArray();

        String updatedRule = "";
        for (JsonElement schedulingRule : cmSchedulingRulesItems) {
          if (ruleName.equals(schedulingRule.getAsJsonObject().get("ruleName").getAsString().trim())) {
            if (updatedRule.equals("")) {
              updatedRule = updatedRule + schedulingRuleRequest.toString();
            } else {
              updatedRule = updatedRule + "," + schedulingRuleRequest.toString();
            }
          } else {
            if (updatedRule.equals("")) {
              updatedRule = updatedRule + schedulingRule;
            } else {
              updatedRule = updatedRule + "," + schedulingRule;
            }
          }
        }
        cmStoreConnector.saveConfigs(updatedRule, false, true, false);
      } catch (CpxServerException e) {
        LOGGER.error("Storing Scheduling Rule to CM operation failed. Failed to disable scheduling rule '" + ruleName + "' during revalidation.");
        LOGGER.error("Error message: " + e.getMessage());
        return;
      }

      try {
        int updatedVersionNum = csConnector.saveNewVersion(cluster.getId(),
            SCHEDULING_RULE_CONFIG_SET, ruleName, schedulingRuleRequest,
            schedulingRuleRequest.getMessage());
        // Keeps latestVersions in step with the version just saved.
        latestVersions.put(ruleName, updatedVersionNum);
      } catch (CpxServerException e) {
        LOGGER.error("Storing Scheduling Rule to config-service failed. " +
            "Failed to disable scheduling rule '" + ruleName + "' during revalidation");
        LOGGER.error("Error message: " + e.getMessage());
        return;
      }
      LOGGER.info("Associated scheduling rule '" + ruleName + "' successfully disabled and "
          + "saved.");
    }
  }

  public ResponseStatus getSchedulerStartupError() {
    // Always returns status 200; the body carries whatever startup error text the scheduler
    // reports.
    return new ResponseStatus(Response.Status.OK.getStatusCode(),
        scheduler.getQuartzStartupError());
  }

  // create quartz jobs for enabled rules already present in the configstore
  private void scheduleExistingRules() {
    // A failed fetch is logged and leaves the list empty, which ends the method. A failure on one
    // rule is logged, and the loop goes on to the next.
    LOGGER.info("Scheduling pre-existing scheduling rules, if any.");
    List<SchedulingRuleResponse> ruleList = new ArrayList<>();
    try {
      // Read from the config service directly: this runs during cluster init, before the
      // initialized cluster that getSchedulingRules waits for.
      ruleList = csConnector.getSchedulingRules(cluster.getId(), SCHEDULING_RULE_CONFIG_SET);
    } catch (CpxServerException e) {
      LOGGER.error("Scheduling existing jobs failed. Unable to fetch the scheduling rules.");
      LOGGER.error("Error message: " + e.getMessage());
    }

    if (ruleList == null || ruleList.size() == 0) {
      LOGGER.info("No pre-existing scheduling rules return from scheduling rule " + "repository getSchedulingRules.");
      return;
    }

    for (SchedulingRuleResponse rule : ruleList) {
      if (!rule.isEnabled()) {
        continue;
      }
      try {
        // Existing jobs are left alone, so running this again does not create duplicates or reset
        // schedules.
        if (!scheduler.schedulingRuleJobExists(rule.getName())) {
          scheduler.createNewSchedulingRuleJob(rule.getName(), rule.getConfigName(),
              rule.getCronSchedule(), rule.getDisplayName());
        }
      } catch (SchedulerException e) {
        LOGGER.error("Failed to create New Scheduling Rule Job for: " + rule.getName());
        LOGGER.error("Error message: " + e.getMessage());
      }
    }
  }

  /**
   * Deletes the named property config only when no rule counts it in propertyConfigsInUse. A
   * non-200 result from the delete is logged, not thrown.
   */
  private void deleteUnusedPropertyConfig(String propertyConfigName) throws CpxServerException {
    ResponseStatus responseStatus;
    if (!propertyConfigsInUse.containsKey(propertyConfigName)) {
      LOGGER.info("Property config '" + propertyConfigName + "' not attached to rule, deleting config.");
      responseStatus = propertyConfigRepository.deletePropertyConfig(propertyConfigName);
    } else {
      LOGGER.info("Property config '" + propertyConfigName + "' attached to different " +
          "rule, cannot delete.");
      responseStatus = new ResponseStatus(Response.Status.OK.getStatusCode(), "");
    }

    if (responseStatus.getStatusCode() != Response.Status.OK.getStatusCode()) {
      LOGGER.error("Failed to delete associated property config '" + propertyConfigName + "'. " + responseStatus.getResponseBody());
    }
  }

  @VisibleForTesting
  private boolean hasSchedulingConflicts(String ruleName) throws SchedulerException {
    Date startDate = new Date();
    Date endDate = DateUtils.addDays(startDate, DEFAULT_QUARTZ_CONFLICT_TIMEFRAME);
    return scheduler
        .hasSchedulingConflicts(ruleName, startDate, endDate);
  }

  /**
   * Returns "" when the request is valid, otherwise the first problem found. For example, a cron
   * string that Quartz cannot parse gives "Invalid cron schedule. " followed by the parser's
   * message.
   */
  private String validateSchedulingRuleRequest(SchedulingRuleRequest request) {
    if (request == null || request.getConfigName() == null
        || request.getDisplayName() == null
        || request.getCronSchedule() == null) {
      return "One or more mandatory fields in request body missing";
    }
    if (request.getMessage() == null) {
      return "'message' field missing in request body.";
    }
    try {
      scheduler.validateCronExpression(request.getCronSchedule());
    } catch (ParseException e) {
      return "Invalid cron schedule. " + e.getMessage();
    }
    return "";
  }

  /**
   * Adds each name and version from the config service to the static map without clearing it
   * first; a null map means the set has no rules yet.
   */
  private void getLatestVersions() throws CpxServerException {
    Map<String, Integer> versionMap =
        csConnector.getLatestVersionsMap(cluster.getId(), SCHEDULING_RULE_CONFIG_SET);
    if (versionMap != null) {
      for (Map.Entry<String, Integer> entry : versionMap.entrySet()) {
        latestVersions.put(entry.getKey(), entry.getValue());
      }
      LOGGER.info("Initialized latest versions: " + latestVersions.toString());
    } else {
      LOGGER.info("No pre-existing scheduling rules in config-service");
    }
  }

  /**
   * For each stored rule: count it under its config, record its display name and add it to its
   * config's rule list. For example, rules R1 and R2 that both use "night" give a count of 2 and
   * the list [R1, R2].
   */
  private void initializeConfigAndRuleMaps() throws CpxServerException {
    List<SchedulingRuleResponse> ruleList =
        csConnector.getSchedulingRules(cluster.getId(), SCHEDULING_RULE_CONFIG_SET);

    for (SchedulingRuleResponse rule : ruleList) {
      // update propertyConfigsInUse
      int count = propertyConfigsInUse.containsKey(rule.getConfigName()) ?
          propertyConfigsInUse.get(rule.getConfigName()) :
          0;
      propertyConfigsInUse.put(rule.getConfigName(), ++count);

      // update ruleNameMap
      ruleNameMap.put(rule.getName(), rule.getDisplayName());

      // update propertyConfigToRule map
      addToPropertyConfigsToRuleMap(rule.getConfigName(), rule.getName());
    }
  }

  public boolean propertyConfigInUse(String propertyConfigName) {
    // True only while at least one rule uses the config, because counts are removed rather than
    // stored at zero.
    return propertyConfigsInUse.containsKey(propertyConfigName);
  }

  // remove all non-alphanumeric characters and limit to maximum length 55
  private String sanitizeDisplayName(String displayName) {
    // Keeps only ASCII letters and digits, adds a fixed alphabetic prefix when the result is empty
    // or starts with a digit, then cuts it to 55 characters. For example, "Night Shift #2" gives
    // "NightShift2". With "-" and eight digits added, a rule name is at most 64 characters.
    String filteredString = displayName.replaceAll("[^a-zA-Z0-9]", "");
    // if empty or starts with a digit, add prefix
    if (filteredString.isEmpty() || Character.isDigit(filteredString.charAt(0))) {
      filteredString = "Cloudera" + filteredString;
    }

    // max length is 55 for sanitized string
    return filteredString.length() > 55 ? filteredString.substring(0, 55) : filteredString;
  }

  /**
   * For example, if old has 2 and new has none, old drops to 1 and new becomes 1. If old has 1,
   * old is removed.
   */
  private void updatePropertyConfigsInUse(String oldConfig, String newConfig) {
    if (propertyConfigsInUse.containsKey(oldConfig)) {
      int oldConfigCount = propertyConfigsInUse.get(oldConfig);
      if (oldConfigCount > 1) {
        propertyConfigsInUse.put(oldConfig, --oldConfigCount);
      } else {
        propertyConfigsInUse.remove(oldConfig);
      }
    }

    int newConfigCount =
        propertyConfigsInUse.containsKey(newConfig) ? propertyConfigsInUse.get(newConfig) : 0;

    propertyConfigsInUse.put(newConfig, ++newConfigCount);
  }

  /**
   * The old config keeps its key even when its list becomes empty; the rule is then appended to
   * the new config's list.
   */
  private void updatePropertyConfigsToRuleMap(String oldConfig, String newConfig, String ruleName) {
    if (propertyConfigToRuleMap.containsKey(oldConfig)) {
      List<String> origRulesList = propertyConfigToRuleMap.get(oldConfig);
      origRulesList.remove(ruleName);
      propertyConfigToRuleMap.put(oldConfig, origRulesList);
    }

    addToPropertyConfigsToRuleMap(newConfig, ruleName);
  }

  /**
   * Reuses the existing list when there is one, so every name for a config collects in one shared
   * list.
   */
  private void addToPropertyConfigsToRuleMap(String configName, String ruleName) {
    List<String> rulesList;

    if (propertyConfigToRuleMap.containsKey(configName)) {
      rulesList = propertyConfigToRuleMap.get(configName);
    } else {
      // Copy-on-write, so revalidation can iterate while requests add or remove rules.
      rulesList = new CopyOnWriteArrayList<>();
    }

    rulesList.add(ruleName);
    propertyConfigToRuleMap.put(configName, rulesList);
  }

  /**
   * Calls YARN in validation form, with a null version and the last flag true. On a 200, the new
   * version id is the current time in milliseconds. A non-200 returns a 500 ResponseStatus instead
   * of throwing, so callers must check the returned type.
   */
  public Object validateApi(List<SchedulerQueueRequest> schedulerQueueRequests,
      Map<String, String> configPropertiesMap) throws CpxServerException {
    ClientResponse validateResponse = rmConnector.batchOperation(schedulerQueueRequests,
        configPropertiesMap, null, true);

    if (validateResponse.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
      Long newVersionId = System.currentTimeMillis();
      String output = validateResponse.getEntity(String.class);

      if (output == null || output.isEmpty()) {
        String message = "Scheduler partition information is empty.";
        LOGGER.warn(message);
        // With empty output, the result carries -1 as its first value and no XML to parse.
        return new ValidateResponse(-1l, newVersionId, output);
      }
      // Strips an XML declaration such as <?xml version="1.0"?> before parsing, so the XML starts
      // at its root element.
      output = output.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
      return CommonUtils.parseVersionAndUpdate(output, newVersionId, "PUT");
    } else {
      String message = "Validation failed for queue operation.";
      LOGGER.error(message);
      return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), message);
    }
  }
  
  /**
   * Refuses to write when the CM Store and YARN disagree on the mutation version. Otherwise the
   * validated XML replaces the CM Store copy, and the replaced XML is returned.
   */
  public String syncCMStore(ValidateResponse validateApiResponse) throws CpxServerException {
    // A mismatch makes compareMutationApiVersions throw before putConfigToCMStore runs, so nothing
    // is written in that case.
    String currentCMStoreConfig = getConfigFromCmStore();
    if (currentCMStoreConfig == null) {
      LOGGER.error("Operation failed. Unable to get capacity scheduler configuration from CM "
          + "Store.");
      throw new CpxServerException(
          "Operation failed. Unable to get capacity scheduler configuration from " + "CM " +
              "Store.",
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    String previousConfigXml = compareMutationApiVersions(currentCMStoreConfig, validateApiResponse);
    putConfigToCMStore(validateApiResponse);
    return previousConfigXml;
  }

  private String getConfigFromCmStore() throws CpxServerException {
    LOGGER.info("Fetch config from CMStore");
    // The flags (true, false, false) select the capacity-scheduler configuration, not the rule
    // list.
    return cmStoreConnector.getConfigs(true, false, false).getEntity(String.class);
  }

  private void putConfigToCMStore(ValidateResponse validateApiResponse) throws CpxServerException {
    LOGGER.info("Update config to CMStore");
    // Writes the XML returned by validation, that is, the configuration that is about to be
    // applied to YARN.
    String newConfigXml = validateApiResponse.getXml();
    cmStoreConnector.saveConfigs(newConfigXml, true, false, false);
  }

  /**
   * Writes back the XML that syncCMStore replaced, after YARN refused the change.
   */
  private void restoreCMStore(String previousConfigXml) {
    LOGGER.info("Restore config in CMStore");
    try {
      // A failure here is only logged, so the YARN error that caused the restore is the one the
      // caller receives.
      cmStoreConnector.saveConfigs(previousConfigXml, true, false, false);
    } catch (CpxServerException e) {
      LOGGER.error("Failed to restore config in CMStore. Error message: " + e.getMessage());
    }
  }

  /**
   * Reads the mutation version stored in the CM Store's capacity scheduler XML. If that item is
   * missing, an empty string is parsed. The XML read is returned.
   */
  private String compareMutationApiVersions(String currentCMStoreConfig,
      ValidateResponse validateApiResponse) throws CpxServerException {

    JsonObject cmStoreConfigObject = new JsonParser().parse(currentCMStoreConfig).getAsJsonObject();
    JsonArray cmStoreConfigItems = cmStoreConfigObject.get("items").getAsJsonArray();

    String rmCapacitySchedulerConfigXml = "";
    // The first item whose name matches wins; its "value" is the XML string.
    for (JsonElement configPropertyElement : cmStoreConfigItems) {
      if (RM_CAPACITY_SCHEDULER_CONFIGURATION
          .equals(configPropertyElement.getAsJsonObject().get("name").getAsString())) {
        rmCapacitySchedulerConfigXml = configPropertyElement.getAsJsonObject().get("value")
            .getAsString();
        break;
      }
    }

    // Only the current version parsed from the CM Store XML is used; the new version id passed in
    // does not affect the comparison.
    ValidateResponse cmStoreResponse = CommonUtils.parseVersionAndUpdate(rmCapacitySchedulerConfigXml,
        validateApiResponse.getNewVersionId(), "PUT");
    long mutationApiVersion = cmStoreResponse.getCurrentVersionId();
    LOGGER.info("Mutation api version from CM Store: " + mutationApiVersion);
    LOGGER.info("Mutation api version from Yarn: " + validateApiResponse.getCurrentVersionId());

    // A null version from YARN skips the check. Otherwise the Long is unboxed and compared with
    // the CM Store value; for example, CM Store 41 against YARN 42 gives a 500.
    if (validateApiResponse.getCurrentVersionId() != null && validateApiResponse
        .getCurrentVersionId() != mutationApiVersion) {
      LOGGER.error(
          "Mutation api version received during validate call and current mutation api "
              + "version "
              + "does NOT match.");
      throw new CpxServerException(
          "Queue configuration in Cloudera Manager is inconsistent with YARN. Try restarting YARN.",
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    return rmCapacitySchedulerConfigXml;
  }
  
  /**
   * Returns null before cluster init, on a fetch error or when there are no partitions; otherwise
   * {"partitions": list of partition entities}.
   */
  public Map<String, List<SchedulerPartitionEntity>> getAllSchedulerPartitions() {
    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }
    Map<String, SchedulerPartitionEntity> partitionsInfoMap = null;
    try {
      partitionsInfoMap = rmConnector.fetchPartitionInfo();
    } catch (CpxServerException e) {
      String errorMessage = "Failed to fetch partition info. Error message: " + e.getMessage();
      LOGGER.error(errorMessage);
      return null;
    }
    if (partitionsInfoMap == null || partitionsInfoMap.size() == 0) {
      return null;
    }
    List<SchedulerPartitionEntity> schedulerPartitionsList =
        new ArrayList<>(partitionsInfoMap.values());

    return new HashMap<String, List<SchedulerPartitionEntity>>() {
      {
        put("partitions", schedulerPartitionsList);
      }
    };
  }

  /**
   * Reads the property names from the CSV helper, fetches those global configs from YARN and
   * returns them as {"configs": list}. Any failure gives null, which makes applyPropertyConfig
   * skip its snapshot.
   */
  public Map<String, List<SchedulerProperty>> getSchedulerConfigs() {
    if (!ClusterRepository.isInitComplete()) {
      LOGGER.warn(CLUSTER_NOT_INIT);
      return null;
    }
    List<SchedulerConfigPropertiesEntity> schedulerConfigsList = csvHelper.readSchedulerConfigs();

    if (schedulerConfigsList == null) {
      LOGGER.error("Error occurred while fetching queue config properties file ");
      return null;
    }
    Set<String> configsToRead = schedulerConfigsList.stream()
        .map(SchedulerConfigPropertiesEntity::getName).collect(Collectors.toSet());
    try {
      return new HashMap<String, List<SchedulerProperty>>() {
        {
          put("configs", rmConnector.fetchSchedulerGlobalConfigs(configsToRead));
        }
      };

    } catch (CpxServerException e) {
      LOGGER.error("Failed to get Scheduler Configs. Error message : " + e.getMessage());
      return null;
    }
  }
  /**
   * Puts all arguments, in order, into one list under dataKey. For example, ("k", a, b) gives
   * {"k": [a, b]}.
   */
  private Map<String, List<Object>> prepareVersionData(String dataKey, Object... versionDataList) {
    Map<String, List<Object>> versionDataMap = new LinkedHashMap<>();

    List<Object> dataList = new ArrayList<>(Arrays.asList(versionDataList));
    versionDataMap.put(dataKey, dataList);
    return versionDataMap;
  }

  /**
   * The reader is closed by try-with-resources. If the file is absent, FileNotFoundException is
   * thrown.
   */
  public Map<String, List<Map<String, String>>> getQuartzLogParsed(
      String fromDate, String toDate) throws IOException,
      CpxServerException {

    if (checkLogFilePresent()) {
      try (BufferedReader br = new BufferedReader(new FileReader(QUARTZ_EVENTS_LOGS_FILE_PATH))) {
        return checkDateRange(fromDate, toDate, br);
      }
    }

    throw new FileNotFoundException("Quartz event log file not found.");

  }

  /**
   * Dates use LocalDate.parse, so they must be ISO yyyy-MM-dd. The range is used only when both
   * are given; otherwise it covers the last seven days up to today. An end before the start gives
   * status 416.
   */
  public Map<String, List<Map<String, String>>> checkDateRange(
      String fromDate, String toDate,
      BufferedReader br) throws CpxServerException, IOException {

    if (fromDate != null && toDate != null) {
      LocalDate startDate = LocalDate.parse(fromDate);
      LocalDate endDate = LocalDate.parse(toDate);

      if (endDate.isBefore(startDate)) {
        LOGGER.error("Please pass valid range of dates: " + startDate + " and " + endDate);
        throw new CpxServerException("Invalid dates range. ",
            Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE.getStatusCode());
      }
      return quartzEventsLog(startDate, endDate, br);
    }

    LocalDate todayDate = LocalDate.now();
    LocalDate startDate = todayDate.minusDays(7);
    return quartzEventsLog(startDate, todayDate, br);

  }

  public Map<String, List<Map<String, String>>> quartzEventsLog(
      LocalDate fromDate, LocalDate toDate,
      BufferedReader br) throws IOException {

    // Reads every line. Token 1 must be an ISO date and token 2 a time; a line without them
    // throws.
    String line = br.readLine();
    Map<String, List<Map<String, String>>> parsedLog = new LinkedHashMap<>();
    LOGGER.info("Extracting complete quartz events logs from " + fromDate.toString() + " to " +
        toDate.toString());
    List<Map<String, String>> events = new LinkedList<>();

    while (line != null) {
      String[] splitStr = line.split("\\s+");
      LocalDate date = LocalDate.parse(splitStr[1]);

      // Inclusive at both ends: a date equal to fromDate or toDate counts, as does any date
      // between them.
      if ((date.isAfter(fromDate) && date.isBefore(toDate)) || date.isEqual(fromDate) || date
          .isEqual(toDate)) {
        Map<String, String> schedulerEvent = getSchedulerEvent(splitStr);
        events.add(schedulerEvent);
      }
      line = br.readLine();
    }

    // All matching events, in file order, go under the single key "executionLog".
    parsedLog.put("executionLog", events);
    return parsedLog;
  }

  /**
   * A line is SUCCESS only when both "INFO" and "executed" appear as whole tokens; any other line
   * is ERROR and must contain an "Error:" token for generateErrorMessage.
   */
  public Map<String, String> getSchedulerEvent(String[] splitStr) {

    Map<String, String> schedulerEvent = new LinkedHashMap<>();

    boolean containsExecuted = Arrays.asList(splitStr).contains("executed");
    boolean containsINFO = Arrays.asList(splitStr).contains("INFO");

    String status = null;
    String ruleName = null;
    String errorMessage = null;

    if (containsINFO && containsExecuted) {
      status = "SUCCESS";
      ruleName = getRuleName(splitStr, containsINFO, containsExecuted);
      errorMessage = "";
    } else {
      status = "ERROR";
      ruleName = getRuleName(splitStr, containsINFO, containsExecuted);
      errorMessage = generateErrorMessage(splitStr);
    }

    // The execution time is tokens 1 and 2 joined with a space, the same date token used for
    // filtering.
    String executionTime = splitStr[1] + " " + splitStr[2];
    schedulerEvent.put("ruleName", ruleName);
    schedulerEvent.put("status", status);
    schedulerEvent.put("executionTime", executionTime);
    schedulerEvent.put("errorMessage", errorMessage);

    return schedulerEvent;
  }

  public String getRuleName(String[] splitStr, boolean containsINFO, boolean containsExecuted) {

    // For a success line "... Scheduling rule 'N-12345678' executed successfully." the name is the
    // token after "rule". For an error line "... scheduling rule failed for 'N-12345678'. Error:
    // ..." it is three tokens after "rule".
    int index = Arrays.asList(splitStr).indexOf("rule");

    String ruleName = null;
    if (containsINFO && containsExecuted && ((index + 1) < splitStr.length)) {
      ruleName = splitStr[index + 1];
    } else {
      if (((index + 3) < splitStr.length)) {
        ruleName = splitStr[index + 3];
      }
    }
    // Quotes and dots are stripped, so "'N-12345678'." becomes N-12345678. Generated names contain
    // only letters, digits and one hyphen, so no real dot is lost.
    ruleName = ruleName.replaceAll("'", "");
    ruleName = ruleName.replaceAll("\\.", "");
    return ruleName;
  }

  public String generateErrorMessage(String[] splitStr) {

    // Joins every token after "Error:" with single spaces. For example, "Error: Config 'X' does
    // not exist." gives "Config 'X' does not exist.", with runs of whitespace collapsed.
    int index = Arrays.asList(splitStr).indexOf("Error:");
    index = index + 1;
    String errorMessage = splitStr[index];
    ++index;
    while (index < splitStr.length) {
      errorMessage = errorMessage + " " + splitStr[index++];
    }
    return errorMessage;
  }

  public boolean checkLogFilePresent() {

    // Checks only that the path exists; read errors surface later from getQuartzLogParsed.
    if (Files.exists(Paths.get(QUARTZ_EVENTS_LOGS_FILE_PATH))) {
      LOGGER.info("Quartz event log file found : " + QUARTZ_EVENTS_LOGS_FILE_PATH);
      return true;
    } else {
      LOGGER.error("Quartz event log file not found : " + QUARTZ_EVENTS_LOGS_FILE_PATH);
      return false;
    }
  }

  /**
   * Returns "" when the input is null or no item has the given name; otherwise it returns the
   * value of the first matching item.
   */
  private String extractConfigsOrRules(String currentCMStoreConfig, String configName) {
    if (currentCMStoreConfig == null) {
      return "";
    }
    JsonObject cmStoreConfigObject = new JsonParser().parse(currentCMStoreConfig).getAsJsonObject();
    JsonArray cmStoreConfigItems = cmStoreConfigObject.get("items").getAsJsonArray();

    String currentConfig = "";
    for (JsonElement configPropertyElement : cmStoreConfigItems) {
      if (configName.equals(configPropertyElement.getAsJsonObject().get("name").getAsString())) {
        currentConfig = configPropertyElement.getAsJsonObject().get("value").getAsString();
        break;
      }
    }
    return currentConfig;
  }

  /**
   * Writes the given rule list back to the CM Store entry. A failure throws out of the caller's
   * catch block, replacing the error that caused the recovery.
   */
  public void recoverCMConfigurations(String schedulingRules) throws CpxServerException {
    LOGGER.info("Recovering to previous configuration of CM Store, "
        + "Since saving scheduling rules to CM Store failed.");
    cmStoreConnector.saveConfigs(schedulingRules, false, true, false);
  }

  /**
   * Saves a rule only to the config service, with no Quartz job, no CM Store write, no ruleNameMap
   * entry and no property-config existence check. Errors are logged, not returned, and the
   * generated name is not set on the request.
   */
  public void saveConfigurationToConfigStore(String requestBody) throws CpxServerException {

    // Check json body
    SchedulingRuleRequest request = null;
    String sanitizedDisplayName;
    try {
      request = new Gson().fromJson(requestBody, SchedulingRuleRequest.class);

      // create unique name/id
      sanitizedDisplayName = sanitizeDisplayName(request.getDisplayName());

      // Messages can be empty for rules.
      if (request.getMessage() == null) {
        request.setMessage("");
      }

      String errorInRequest = validateSchedulingRuleRequest(request);
      if (!errorInRequest.isEmpty()) {
        throw new CpxServerException(errorInRequest, Response.Status.BAD_REQUEST.getStatusCode());
      }
    } catch (Exception e) {
      LOGGER.error("Create Scheduling Rule operation failed. Invalid request body.");
      LOGGER.error("Error message: " + e.getMessage());
      return;
    }

    String ruleName = sanitizedDisplayName + "-" + RandomStringUtils.random(8, false, true);
    while (latestVersions.containsKey(ruleName)) {
      ruleName = sanitizedDisplayName + "-" + RandomStringUtils.random(8, false, true);
    }

    // Save rule config
    try {
      int versionNum =
          csConnector.createNewConfig(cluster.getId(), SCHEDULING_RULE_CONFIG_SET, ruleName,
              request, false, request.getMessage());

      // update in-memory maps
      latestVersions.put(ruleName, versionNum);

      // update propertyConfigsInUse
      int count = propertyConfigsInUse.containsKey(request.getConfigName()) ?
          propertyConfigsInUse.get(request.getConfigName()) :
          0;
      // The count and rule list are updated only after the config service returns a version, as in
      // createSchedulingRule.
      propertyConfigsInUse.put(request.getConfigName(), count + 1);

      // update propertyConfigsToRule Map
      addToPropertyConfigsToRuleMap(request.getConfigName(), ruleName);
    } catch (CpxServerException e) {
      LOGGER.error("Create Scheduling Rule operation failed. Failed to create new config.");
      LOGGER.error("Error message: " + e.getMessage());
      deleteUnusedPropertyConfig(request.getConfigName());
    }
  }

}
