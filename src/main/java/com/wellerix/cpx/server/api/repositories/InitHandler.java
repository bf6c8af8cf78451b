/*
 * Prepares the scheduler side of the server for one cluster and moves legacy YARN queue mappings
 * to JSON mapping rules. init has to run first, since upgradePlacementRules and
 * initializeSchedulingRules read the cluster it stores. The upgrade reads three global scheduler
 * configs from the RM and turns the legacy mapping string into a JSON rule list through
 * convertLegacyMappings and setPolicy. It sends that list once with the validate flag on and
 * stamps a new version into the returned XML. It then saves that XML to the CM store and sends the
 * same update again with that version.
 */
package com.wellerix.cpx.server.api.repositories;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.res.CMStoreConnector;
import com.wellerix.cpx.server.api.res.SchedulerProperty;
import com.wellerix.cpx.server.api.res.YarnRMConnector;
import com.wellerix.cpx.server.api.responses.ValidateResponse;
import com.wellerix.cpx.server.api.utils.CommonUtils;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.ResponseStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.jersey.api.client.ClientResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Steps run once the cluster is known: the scheduler's config service setup, the legacy placement
 * rules upgrade and the start of the scheduling rules. Construction does nothing; init keeps the
 * cluster for the other two steps and sets up the scheduler.
 */
public class InitHandler {
  private static final Logger LOGGER = Logger.getLogger(InitHandler.class.getName());

  private static final String QUEUE_MAPPINGS = "yarn.scheduler.capacity.queue-mappings";
  private static final String QUEUE_MAPPINGS_OVERRIDE =
      "yarn.scheduler.capacity.queue-mappings-override.enable";
  private static final String MAPPING_RULE_FORMAT = "yarn.scheduler.capacity.mapping-rule-format";
  private static final String MAPPING_RULE_JSON = "yarn.scheduler.capacity.mapping-rule-json";
  private static final String JSON_FORMAT = "json";
  private static final String USER = "%user";
  private static final String PRIMARY_GROUP = "%primary_group";
  private static final String SECONDARY_GROUP = "%secondary_group";

  /**
   * Null until init succeeds; the two later steps use it without checking.
   */
  private ClusterEntity cluster;

  public void init(ClusterEntity cluster) throws CpxServerException {
    if (cluster == null) {
      throw new CpxServerException("Cluster is not set.",
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    this.cluster = cluster;
    SchedulerRepository.getInstance().init(cluster);
  }

  /**
   * Converts the legacy queue mappings of the RM into JSON mapping rules and applies them through
   * the mutation API, keeping the CM store copy of the scheduler XML and its version in step.
   * Returns 200 when done or when there is nothing to convert.
   */
  public ResponseStatus upgradePlacementRules() {
    YarnRMConnector rmConnector = new YarnRMConnector(cluster);
    try {
      Map<String, String> configs = new HashMap<>();
      for (SchedulerProperty property : rmConnector.fetchSchedulerGlobalConfigs(new HashSet<>(
          Arrays.asList(QUEUE_MAPPINGS, QUEUE_MAPPINGS_OVERRIDE, MAPPING_RULE_FORMAT)))) {
        // A property missing from the RM reply is simply absent from configs and reads as null
        // below.
        configs.put(property.getName(), (String) property.getValue());
      }
      String mappings = configs.get(QUEUE_MAPPINGS);
      // There is nothing to do when no legacy mappings are set or the format is already json, in
      // any case. So a second run after a successful upgrade returns 200 without sending any
      // update.
      if (mappings == null || mappings.trim().isEmpty()
          || JSON_FORMAT.equalsIgnoreCase(configs.get(MAPPING_RULE_FORMAT))) {
        LOGGER.info("No legacy placement rules to upgrade.");
        return new ResponseStatus(Response.Status.OK.getStatusCode(),
            "No legacy placement rules to upgrade.");
      }
      String rules = convertLegacyMappings(mappings,
          Boolean.parseBoolean(configs.get(QUEUE_MAPPINGS_OVERRIDE)));
      LOGGER.info("Upgrading legacy placement rules '" + mappings + "' to " + rules);

      Map<String, String> update = new LinkedHashMap<>();
      update.put(MAPPING_RULE_FORMAT, JSON_FORMAT);
      update.put(MAPPING_RULE_JSON, rules);
      ClientResponse validateResponse =
          rmConnector.batchOperation(new ArrayList<>(), update, null, true);
      // Drops any XML declaration so only the configuration element remains for parsing and
      // storage.
      String output = validateResponse.getEntity(String.class)
          .replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
      // The new version id is the current time in epoch milliseconds.
      ValidateResponse validated =
          CommonUtils.parseVersionAndUpdate(output, System.currentTimeMillis(), "PUT");
      // Saved before the second RM call, so the stored XML already carries the version id that
      // call passes. If this save throws, the method returns without making the second call.
      new CMStoreConnector(cluster).saveConfigs(validated.getXml(), true, false, false);
      rmConnector.batchOperation(new ArrayList<>(), update,
          String.valueOf(validated.getNewVersionId()), false);
      return new ResponseStatus(Response.Status.OK.getStatusCode(),
          "Placement rules upgraded to the JSON format.");
    } catch (CpxServerException e) {
      // Only CpxServerException becomes a returned status; other runtime exceptions leave this
      // method.
      LOGGER.error("Placement rules upgrade failed: " + e.getMessage());
      return new ResponseStatus(e.getErrorCode(), e.getMessage());
    }
  }

  /**
   * Schedules the rules kept in the config service, through the scheduling rule repository.
   */
  public void initializeSchedulingRules() {
    SchedulingRuleRepository.getInstance().init(cluster);
  }

  /**
   * One JSON rule per legacy entry "u:user:queue" or "g:group:queue", in the same order. When the
   * legacy override is off, a first rule keeps the queue an application was submitted to.
   */
  static String convertLegacyMappings(String mappings, boolean overrideEnabled)
      throws CpxServerException {
    JsonArray rules = new JsonArray();
    // With override off, the list starts with a catch-all user rule of policy specified. For
    // example, "u:%user:%user" then gives that rule followed by a user rule matching * with policy
    // user.
    if (!overrideEnabled) {
      JsonObject specified = new JsonObject();
      specified.addProperty("type", "user");
      specified.addProperty("matches", "*");
      specified.addProperty("policy", "specified");
      specified.addProperty("fallbackResult", "skip");
      rules.add(specified);
    }
    // An empty entry, as in "u:a:b,,g:c:d", fails the three-part check below and aborts the whole
    // conversion with 400.
    for (String mapping : mappings.split(",")) {
      String[] parts = mapping.trim().split(":");
      if (parts.length != 3 || !(parts[0].equals("u") || parts[0].equals("g"))) {
        throw new CpxServerException("Unsupported legacy queue mapping: " + mapping,
            Response.Status.BAD_REQUEST.getStatusCode());
      }
      JsonObject rule = new JsonObject();
      rule.addProperty("type", parts[0].equals("u") ? "user" : "group");
      rule.addProperty("matches", parts[1].equals(USER) ? "*" : parts[1]);
      setPolicy(rule, parts[2]);
      rule.addProperty("fallbackResult", "skip");
      rules.add(rule);
    }
    JsonObject json = new JsonObject();
    json.add("rules", rules);
    return json.toString();
  }

  private static void setPolicy(JsonObject rule, String queue) {
    // The queue is split on literal dots, so "root.users.%user" gives leaf %user and parent
    // root.users. The rule then gets policy user and parentQueue root.users.
    List<String> path = new ArrayList<>(Arrays.asList(queue.split("\\.")));
    String leaf = path.remove(path.size() - 1);
    String parent = String.join(".", path);
    // These two forms are tested first because their leaf is also %user and would otherwise fall
    // into the user branch.
    if (queue.equals(PRIMARY_GROUP + "." + USER)) {
      rule.addProperty("policy", "primaryGroupUser");
    } else if (queue.equals(SECONDARY_GROUP + "." + USER)) {
      rule.addProperty("policy", "secondaryGroupUser");
    } else if (leaf.equals(USER)) {
      rule.addProperty("policy", "user");
      addParent(rule, parent);
    } else if (leaf.equals(PRIMARY_GROUP)) {
      rule.addProperty("policy", "primaryGroup");
      addParent(rule, parent);
    } else if (leaf.equals(SECONDARY_GROUP)) {
      rule.addProperty("policy", "secondaryGroup");
      addParent(rule, parent);
    } else {
      // Any other queue, such as root.default or a path ending in a fixed name, is kept whole as a
      // custom placement.
      rule.addProperty("policy", "custom");
      rule.addProperty("customPlacement", queue);
    }
  }

  private static void addParent(JsonObject rule, String parent) {
    // A one-level template like "%primary_group" has an empty parent, so no parentQueue is added.
    if (!parent.isEmpty()) {
      rule.addProperty("parentQueue", parent);
    }
  }
}
