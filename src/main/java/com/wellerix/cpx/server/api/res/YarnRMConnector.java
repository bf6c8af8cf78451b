/*
 * Reads and changes a YARN ResourceManager's scheduler, queues and node labels through its REST
 * API under /ws/v1/cluster/. Reads fill schedulerPartitionMap, keyed by partition name with
 * "default" first. Each partition holds its own copies of the queues, keyed by full queue path.
 * Partitions must be fetched before queues, since queues are only placed into partitions already
 * present. Queue mutations refresh that map, build JSON bodies with generateRequestBody and
 * mergeRequestBody, and PUT them to scheduler-conf or POST them to scheduler-conf/validate.
 * Requests other than getCluster pass through getResponse, which on a 503 or 401 switches the
 * active RM, rebuilds every URL and retries once.
 */
package com.wellerix.cpx.server.api.res;

import com.wellerix.cpx.server.ComputeExperienceApp;
import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.NodeLabelEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.QueueCapacity;
import com.wellerix.cpx.server.api.entities.resource_entities.QueueConfigPropertiesEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerPartitionEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerQueueEntity;
import com.wellerix.cpx.server.api.utils.CommonUtils;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.CsvUtil;
import com.wellerix.cpx.server.api.utils.HttpClientInstance;
import com.wellerix.cpx.server.api.utils.LoggerUtils;
import com.wellerix.cpx.server.api.utils.SchedulerQueueRequest;
import com.wellerix.cpx.server.api.utils.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Logger;

/**
 * Each instance is bound to one ClusterEntity and writes to it: failover overwrites its active RM
 * URL, and each queue read replaces its scheduler partition list. The partition map is never
 * cleared between reads. Each partition fetch puts fresh entries for "default" and for the labels
 * the RM currently reports.
 */
public class YarnRMConnector {

  /**
   * Read once, when the class loads, so later property changes are not seen. Every scheduler-conf
   * and node-label mutation URL sends it as the user.name query parameter.
   */
  private static String rmAdmin = ComputeExperienceApp.properties.getProperty("resource.manager.user.admin");
  private static final String SCHEDULER = "scheduler";
  private static final String SCHEDULER_CONF = "scheduler-conf";
  private static final String GET_NODE_LABELS = "get-node-labels";
  private static final String LABEL_MAPPING = "label-mappings";
  private static final String ADD_NODE_LABELS = "add-node-labels";
  private static final String REMOVE_NODE_LABELS = "remove-node-labels";
  private static final String NODES = "nodes";
  private static final String REPLACE_NODE_LABEL = "replace-node-to-labels";

  private static final String USER_NAME = "user.name";
  private static final String NODE_LABEL_STR = "accessible-node-labels";

  private static final String DEFAULT = "default";
  private static final String VERSION = "version";
  private static final String API = "/ws/v1/cluster/";
  private static final String DOT_REGEX = "\\.";
  /**
   * Matched with String.matches against lowercased names, so the whole name must fit. "capacity"
   * and "accessible-node-labels.gpu.capacity" match. "maximum-capacity" and
   * "accessible-node-labels.gpu.maximum-capacity" do not, because the second alternative needs
   * ".capacity" at the very end.
   */
  private static final String CAPACITY_REGEX = "(capacity)|(accessible-node-labels.+\\.(capacity))";
  private static final String NO_ENTITY_ERROR = "Exception occurred while placing request. Please check logs";
  private static final String QUEUE_ACLS = "queueAcls";
  private static final String LEAF_QUEUE_TEMPLATE = "leafQueueTemplate";
  private static final String AUTO_QUEUE_TEMPLATE_PROPERTIES = "autoQueueTemplateProperties";
  private static final String AUTO_QUEUE_CREATION_V2_TEMPLATE = "auto-queue-creation-v2.template";
  private static final String VALIDATE = "validate";

  private static final Logger LOGGER = Logger.getLogger(YarnRMConnector.class.getName());

  private static final String NEW_VERSION_ID = "newVersionId";
  private static final String YARN_MUTATION_VERSION = "yarn.webservice.mutation-api.version";
  private static final String YARN = "YARN";
  /**
   * Recognises per-user parallel-app limits in scheduler-conf, e.g.
   * "yarn.scheduler.capacity.user.etl_1.max-parallel-apps"; the user part must start with a
   * lowercase letter or underscore. fetchSchedulerGlobalConfigs returns such keys even when the
   * caller did not ask for them.
   */
  private static final String MAX_PARALLEL_APPS_PER_USER_REGEX = "^yarn.scheduler.capacity.user.([a-z_][a-z0-9_-]*).max-parallel-apps$";

  private ClusterEntity clusterEntity;
  private String schedulerUrl;
  private String schedulerConfUrl;
  private String schedulerConfVersionUrl;
  private String schedulerNodeLabelUrl;
  private String schedulerValidateUrl;
  private String labelMappingUrl;
  private String addNodeLabelUrl;
  private String deleteNodeLabelUrl;
  private String getNodesUrl;
  private String updateNodeLabelUrl;
  private HttpClientInstance clientInstance = new HttpClientInstance();
  /**
   * Maps partition name to partition and its queues. LinkedHashMap keeps "default" first and node
   * labels in the order the RM listed them. Parsing, validation and every queue mutation read this
   * map, so it must be filled by a fetch before those run.
   */
  private Map<String, SchedulerPartitionEntity> schedulerPartitionMap = new LinkedHashMap<>();
  /**
   * Maps endpoint key to full URL and is rebuilt on failover. The version and validate URLs use
   * concatenated keys, e.g. SCHEDULER_CONF + VERSION gives "scheduler-confversion", so lookups
   * must build the key in the same way.
   */
  private Map<String, String> schedulerUrlMap = new HashMap<String, String>();
  /**
   * Supplies the queue property definitions whose mandatory rows decide which extra fields
   * setQueueInfo copies from each queue.
   */
  private final CsvUtil csvHelper = new CsvUtil();

  /**
   * URLs are built at once from the cluster's active RM URL, so that URL must be set before
   * construction. The cluster object is kept and updated in place on failover.
   */
  public YarnRMConnector(ClusterEntity clusterEntity) {
    this.clusterEntity = clusterEntity;
    this.initializeValues(clusterEntity);
  }

  public Map<String, SchedulerPartitionEntity> getSchedulerPartitionMap() {
    return schedulerPartitionMap;
  }

  /**
   * Replaces the map that parsing, validation and the mutation methods read; later fetches write
   * into the map passed here.
   */
  public void setSchedulerPartitionMap(Map<String, SchedulerPartitionEntity> schedulerPartitionMap) {
    this.schedulerPartitionMap = schedulerPartitionMap;
  }

  /**
   * Rebuilds every endpoint URL from the cluster's current active RM. reinitialize calls it again
   * after a failover, so later lookups in schedulerUrlMap reach the new RM. All scheduler-conf and
   * node-label mutation URLs carry user.name=rmAdmin; scheduler, get-node-labels, label-mappings
   * and nodes do not. The trailing slash is trimmed so the path does not start with a double
   * slash.
   */
  private void initializeValues(ClusterEntity clusterEntity) {
    String rmUrl = clusterEntity.getActiveRMUrl();
    rmUrl = StringUtil.trimTrailingSlash(rmUrl);
    this.schedulerUrl = rmUrl + API + SCHEDULER;
    this.schedulerConfUrl = rmUrl + API + SCHEDULER_CONF + "?" + USER_NAME + "=" + rmAdmin;
    this.schedulerConfVersionUrl = rmUrl + API + SCHEDULER_CONF + "/" + VERSION + "?" + USER_NAME + "=" + rmAdmin;
    this.schedulerNodeLabelUrl = rmUrl + API + GET_NODE_LABELS;
    this.schedulerValidateUrl =  rmUrl + API + SCHEDULER_CONF + "/" + VALIDATE + "?" + USER_NAME + "=" + rmAdmin;
    this.labelMappingUrl = rmUrl + API + LABEL_MAPPING;
    this.addNodeLabelUrl = rmUrl + API + ADD_NODE_LABELS + "?" + USER_NAME + "=" + rmAdmin;
    this.deleteNodeLabelUrl = rmUrl + API + REMOVE_NODE_LABELS + "?" + USER_NAME + "=" + rmAdmin;
    this.getNodesUrl = rmUrl + API + NODES;
    this.updateNodeLabelUrl = rmUrl + API + REPLACE_NODE_LABEL + "?" + USER_NAME+ "=" + rmAdmin;

    // getResponse resolves every request key through these ten entries, so a new endpoint needs
    // both a URL field above and a put here under the key its callers pass.
    schedulerUrlMap.put(SCHEDULER, schedulerUrl);
    schedulerUrlMap.put(SCHEDULER_CONF, schedulerConfUrl);
    schedulerUrlMap.put(SCHEDULER_CONF + VERSION, schedulerConfVersionUrl);
    schedulerUrlMap.put(GET_NODE_LABELS, schedulerNodeLabelUrl);
    schedulerUrlMap.put(SCHEDULER_CONF + VALIDATE, schedulerValidateUrl);
    schedulerUrlMap.put(LABEL_MAPPING, labelMappingUrl);
    schedulerUrlMap.put(ADD_NODE_LABELS, addNodeLabelUrl);
    schedulerUrlMap.put(REMOVE_NODE_LABELS, deleteNodeLabelUrl);
    schedulerUrlMap.put(NODES, getNodesUrl);
    schedulerUrlMap.put(REPLACE_NODE_LABEL, updateNodeLabelUrl);
  }

  /**
   * Reinitializes the schedulerPartitionMap references to get the new queue/partition information and returns it
   *
   * @return schedulerPartitionMap: map of partition entities each containing list of queues
   * @throws CpxServerException
   */
  public Map<String, SchedulerPartitionEntity> fetchPartitionInfo() throws CpxServerException {

    // Fetch partition information for the cluster from RM
    getSchedulerPartitionsFromRM();
    // setQueueInfo skips any partition name it cannot find in the map, so partitions must be
    // fetched first. The returned map is the shared field itself.
    getSchedulerQueueInfoFromRM();
    return schedulerPartitionMap;
  }

  /**
   * To fetch the list of available partitions to form corresponding schedulerPartitionMap entries for fetched partitions
   * @throws CpxServerException
   */
  public void getSchedulerPartitionsFromRM() throws CpxServerException {

    // Puts fresh partition entities for "default" and for each label the RM reports, replacing
    // older entries of the same name along with their queues. The default partition gets no
    // resource info here. A failed label fetch throws before anything is put.
    LOGGER.info("Getting scheduler partitions from RM");

    // Get partitions from /get-node-labels end point
    Map<String, NodeLabelEntity> nodeLabelEntityMap = getNodeLabelsFromRM();
    SchedulerPartitionEntity partitionEntity = new SchedulerPartitionEntity();

    partitionEntity.setName(DEFAULT);
    schedulerPartitionMap.put(DEFAULT, partitionEntity);

    // A label named "default" would overwrite the default entry put just above.
    for (String nodeLabel : nodeLabelEntityMap.keySet()) {
      partitionEntity = new SchedulerPartitionEntity();
      partitionEntity.setName(nodeLabel);
      partitionEntity.setResourceInfo(nodeLabelEntityMap.get(nodeLabel).getResourceInfo());
      schedulerPartitionMap.put(nodeLabel, partitionEntity);

    }
  }

  /**
   * Utility method to fetch response from RM end point
   * @param httpMethod
   * @param schedulerUrlMapKey
   * @param body
   * @param headers
   * @return
   * @throws CpxServerException
   */
  private ClientResponse getResponse(String httpMethod, String schedulerUrlMapKey, String body, Map<String,
      String> headers) throws CpxServerException {
    // Delegates with an empty URL appendix, so the request goes to the mapped URL unchanged.
    return getResponse(httpMethod, schedulerUrlMapKey, body, headers, "");
  }

  /**
   * Utility method to fetch response from RM end point
   * @param httpMethod
   * @param schedulerUrlMapKey
   * @param body
   * @param headers
   * @param urlAppendix
   * @return
   * @throws CpxServerException
   */
  private ClientResponse getResponse(String httpMethod, String schedulerUrlMapKey, String body, Map<String,
      String> headers, String urlAppendix) throws CpxServerException {
    // The appendix is added after any existing query string. Mutation URLs already end in
    // ?user.name=..., so an appendix must start with "&", as sendDeleteNodeLabelsRequest's does.
    String url = schedulerUrlMap.get(schedulerUrlMapKey) + urlAppendix;

    Instant startTime = Instant.now();

    ClientResponse schedulerResponse = this.getClientResponse(httpMethod, url, body, headers);
    // The anonymous map below captures this copy because url is reassigned on retry, and anonymous
    // classes may only capture effectively final locals.
    String finalUrl = url;
    LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(YARN, startTime, new HashMap<String, String>() {{
      put("httpMethod", httpMethod);
      put("url", finalUrl);
    }}));

    // Only two failures trigger a retry, and only once. A 503 makes reinitialize search all RM
    // URLs for the active one; a 401 makes it switch away from the current RM. The retried
    // response is returned whatever its status. Other failures come back unchanged, and callers
    // check the status themselves.
    if (!schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      // Try to get active RM when RM instance fails
      if (schedulerResponse.getStatusInfo().equals(Response.Status.SERVICE_UNAVAILABLE)) {
        this.reinitialize(false);
        // Looked up again because reinitialize rebuilt schedulerUrlMap against the new active RM.
        url = schedulerUrlMap.get(schedulerUrlMapKey) + urlAppendix;
        schedulerResponse = this.getClientResponse(httpMethod, url, body, headers);
      } else if (schedulerResponse.getStatusInfo().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
        LOGGER.info("Received 401 Unauthorized from standby RM, switching to Active RM.");
        this.reinitialize(true);
        url = schedulerUrlMap.get(schedulerUrlMapKey) + urlAppendix;
        schedulerResponse = this.getClientResponse(httpMethod, url, body, headers);
      }
    }
    return schedulerResponse;
  }

  /**
   * Picks the client call by the exact method string. GET ignores the body and headers, PUT
   * ignores headers, and POST uses the headers overload only when headers is non-null. Any other
   * string, including lowercase "get", throws a 500 CpxServerException.
   */
  private ClientResponse getClientResponse(String httpMethod, String url, String body,
      Map<String, String> headers)
      throws CpxServerException {
    if ("GET".equals(httpMethod)) {
      LOGGER.info("Sending GET request to: " + url);
      return clientInstance.httpGet(url);
    } else if ("PUT".equals(httpMethod)) {
      LOGGER.info("Sending PUT request to: " + url + ", with body: " + body);
      return clientInstance.httpPut(url, body);
    } else if ("POST".equals(httpMethod)) {
      if (headers == null) {
        LOGGER.info("Sending POST request to: " + url + ", with body: " + body);
        return clientInstance.httpPost(url, body);
      } else {
        LOGGER.info("Sending POST request to: " + url + ", with body: " + body + ", headers: " + headers);
        return clientInstance.httpPost(url, body, headers);
      }
    }
    else {
      LOGGER.error("Unsupported request type: " + httpMethod);
      throw new CpxServerException("Unsupported HTTP request type", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * When false, CommonUtils is asked for whichever RM is active among all RM URLs; when true, it
   * is asked to switch away from the current active URL. A null answer throws 500 and leaves the
   * cluster untouched. Otherwise the cluster's active URL is overwritten and all endpoint URLs are
   * rebuilt for later calls on this instance.
   */
  private void reinitialize(Boolean switchStandby) throws CpxServerException {
    String activeRMUrl;
    LOGGER.info("Inside RM reinitialize method isResourceMgrHAEnabled" + clusterEntity.isResourceMgrHAEnabled());
    if (!switchStandby){
      activeRMUrl = CommonUtils.getActiveRM(clientInstance, clusterEntity.getAllRmUrls());
    }
    else{
      activeRMUrl = CommonUtils.switchStandbyActiveRM(clientInstance, clusterEntity.getActiveRMUrl(),
          clusterEntity.getAllRmUrls());
    }

    if (activeRMUrl == null) {
      throw new CpxServerException("Failed to reinitialize RM. Unable to get an active RM",
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    LOGGER.info("RM in HA mode. Reinitialized activeRM to : " + activeRMUrl);
    clusterEntity.setActiveRMUrl(activeRMUrl);
    initializeValues(clusterEntity);

  }

  /**
   * Fetches queue information from RM using /scheduler end point
   * @throws CpxServerException
   */
  public void getSchedulerQueueInfoFromRM() throws CpxServerException {

    // Reads GET scheduler and parses the queue tree into the partitions already in
    // schedulerPartitionMap. A non-success status, after getResponse's single retry, throws 500.
    // An empty body leaves the map as it is but still copies its partitions into the cluster.
    LOGGER.info("Getting scheduler queue info from RM");

    ClientResponse schedulerResponse = this.getResponse("GET", SCHEDULER, null, null);
    if (schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      String output = schedulerResponse.getEntity(String.class);
      if (output != null && !output.isEmpty()) {
        // The scheduler's schedulerInfo object is the root queue. It is wrapped in a one-element
        // array so setQueueInfo can treat it like any child list, with no parent path.
        JsonObject jsonObject = new JsonParser().parse(output).getAsJsonObject();
        JsonObject schedulerInfoObject = jsonObject.getAsJsonObject("scheduler").getAsJsonObject("schedulerInfo");
        JsonArray schedulerInfoArray = new JsonArray();
        schedulerInfoArray.add(schedulerInfoObject);

        // Recursively setting all queue info to the schedulerPartitionMap received from the scheduler response
        LOGGER.info("Recursively setting all queue info to the schedulerPartitionMap received from the scheduler response");
        this.setQueueInfo(schedulerInfoArray, null);

        // Associate every queue to its partition
        for (SchedulerPartitionEntity partition : schedulerPartitionMap.values()) {
          for (SchedulerQueueEntity queue : partition.getQueues().values()) {
            queue.setPartition(partition);
          }
        }
      }

      // Set the schedulerPartitions list in Cluster Object getting fetched
      clusterEntity.setSchedulerPartitions(new ArrayList<>(schedulerPartitionMap.values()));
    } else {
      throw new CpxServerException("Failed to get Scheduler Queue info from RM", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * Sets queue info to a JsonArray of queues
   * @param queueList
   * @param parentQueuePath
   */
  private void setQueueInfo(JsonArray queueList,
      String parentQueuePath) {
    // Each element is one queue at this level. Fields common to all partitions go into baseQueue.
    // Each entry of the queue's per-partition capacities then gets its own deep copy, filled with
    // that partition's numbers and added to that partition. Children are parsed after their
    // parent, so a parent copy is already in a partition when its children look it up by
    // parentQueuePath.
    for (JsonElement queueElement : queueList) {
      SchedulerQueueEntity baseQueue = new SchedulerQueueEntity();

      JsonObject queueObject = queueElement.getAsJsonObject();
      if (queueObject.get("queueName") != null) {
        baseQueue.setName(queueObject.get("queueName").getAsString());
      }

      if (queueObject.get("absoluteCapacity") != null) {
        baseQueue.setAbsoluteCapacity(queueObject.get("absoluteCapacity").getAsString());
      }

      if (queueObject.get("weight") != null) {
        baseQueue.setWeight(queueObject.get("weight").getAsString());
      }

      if (queueObject.get("state") != null) {
        baseQueue.setState(queueObject.get("state").getAsString());
      }

      if (queueObject.get("nodeLabels") != null) {
        JsonArray nodeLabelArr = queueObject.get("nodeLabels").getAsJsonArray();
        for(JsonElement nl : nodeLabelArr){
          baseQueue.addNodeLabel(nl.getAsString());
        }
      }

      /**
       * Extract queue properties from the CSV file
       */
      List<QueueConfigPropertiesEntity> queueConfigs = csvHelper.readQueueConfigs();

      // Extracting queue properties which are marked as mandatory.
      if (queueConfigs != null) {
        for (QueueConfigPropertiesEntity config : queueConfigs) {
          if (config.getIsMandatory()) {
            String propertyKey = config.getSchedulerPropName();
            // A dotted name walks nested objects, e.g. "a.b.c" reads queueObject.a.b.c through
            // extractMultiLevelProperty, and an absent level adds nothing. Undotted names read the
            // top-level field directly.
            String[] propertyLevels = propertyKey.split(DOT_REGEX);
            if (propertyLevels.length > 1) {
              String propertyValue = extractMultiLevelProperty(propertyLevels, queueObject);
              if (propertyValue != null) {
                baseQueue.addToProperties(propertyKey, propertyValue);
              }
            } else {
              if (queueObject.get(propertyKey) != null){
                // if value is json array in response
                if(queueObject.get(propertyKey) instanceof JsonArray) {
                  Type listType = new TypeToken<List<String>>() {
                  }.getType();
                  List<String> values = new Gson().fromJson(queueObject.get(propertyKey).getAsJsonArray(), listType);
                  baseQueue.addToProperties(propertyKey, String.join(",", values));
                }else{
                  baseQueue.addToProperties(propertyKey, queueObject.get(propertyKey).getAsString());
                }
              }
            }
          }
        }
      }

      /**
       * Handling queueAcls << json key separately
       */

      if(queueObject.get(QUEUE_ACLS)!=null){
        // Each ACL becomes its own property named after its access type. For example, accessType
        // "X" with list "u1 g1" is stored as queueAcls.X = "u1 g1". Entries lacking either field
        // are dropped.
        JsonObject queueAclsObj = queueObject.getAsJsonObject(QUEUE_ACLS);
        if(queueAclsObj.get("queueAcl")!=null){
          JsonArray queueAclArr = queueAclsObj.getAsJsonArray("queueAcl");
          for(JsonElement queueAclElem : queueAclArr){
            JsonObject aclObj = queueAclElem.getAsJsonObject();
            if (aclObj.get("accessType") != null && aclObj.get("accessControlList") != null) {
              String aclPropName = QUEUE_ACLS + "." + aclObj.get("accessType").getAsString();
              String aclPropVal = aclObj.get("accessControlList").getAsString();
              baseQueue.addToProperties(aclPropName, aclPropVal);
            }
          }
        }
      }

      /**
       * Add property retrieved from leafQueueTemplate in /scheduler response
       */

      if(queueObject.get(LEAF_QUEUE_TEMPLATE) != null) {
        // leafQueueTemplate entries are copied under their own names, with no prefix, into the
        // base properties every partition copy inherits.
        JsonObject queueTemplateObj = queueObject.getAsJsonObject(LEAF_QUEUE_TEMPLATE);
        if (queueTemplateObj.get("property") != null) {
          JsonArray queueTempArr = queueTemplateObj.getAsJsonArray("property");
          for (JsonElement queueTempElem : queueTempArr) {
            JsonObject templObj = queueTempElem.getAsJsonObject();
            if (templObj.get("name") != null && templObj.get("value") != null) {
              String templPropName = templObj.get("name").getAsString();
              String templPropVal = templObj.get("value").getAsString();
              baseQueue.addToProperties(templPropName, templPropVal);
            }
          }
        }
      }

      /**
       * Add property retrieved from autoQueueTemplateProperties in /scheduler response
       * The template properties need to have the prefix auto-queue-creation-v2.template
       */

      if(queueObject.get(AUTO_QUEUE_TEMPLATE_PROPERTIES) != null) {
        JsonObject queueTemplateObj = queueObject.getAsJsonObject(AUTO_QUEUE_TEMPLATE_PROPERTIES);
        if (queueTemplateObj.get("property") != null) {
          JsonArray queueTempArr = queueTemplateObj.getAsJsonArray("property");
          for (JsonElement queueTempElem : queueTempArr) {
            JsonObject templObj = queueTempElem.getAsJsonObject();
            if (templObj.get("name") != null && templObj.get("value") != null) {
              String templPropName = templObj.get("name").getAsString();
              String templPropVal = templObj.get("value").getAsString();
              // The prefix keeps template values apart from the queue's own, e.g. name "capacity"
              // is stored as "auto-queue-creation-v2.template.capacity".
              String fullTemplatePropName = AUTO_QUEUE_CREATION_V2_TEMPLATE + "." + templPropName;

              baseQueue.addToProperties(fullTemplatePropName, templPropVal);
            }
          }
        }
      }

      // Declared outside the partition loops because the resources section below reuses the
      // variable; it is replaced per partition before being attached.
      QueueCapacity usedCapacity = new QueueCapacity();

      // Partition Information
      if (queueObject.get("capacities") != null) {
        // One deep copy per partition entry, since SerializationUtils.clone goes through Java
        // serialization. Capacities, parents and children set on one partition's copy therefore
        // never touch another's. Each copy starts from baseQueue's state at the moment it is
        // cloned.
        JsonArray partitionArray = queueObject.getAsJsonObject("capacities").getAsJsonArray("queueCapacitiesByPartition");
        for (JsonElement partition : partitionArray) {
          SchedulerQueueEntity queue = SerializationUtils.clone(baseQueue);

          JsonObject partitionObject = partition.getAsJsonObject();
          String partitionName = partitionObject.get("partitionName").getAsString();
          // The default partition appears with an empty name. It is stored under "default" to
          // match schedulerPartitionMap's key.
          if (partitionName.isEmpty()) {
            partitionName = DEFAULT;
          }

          // Partitions the map does not hold are skipped, so queues only appear in partitions
          // fetched beforehand.
          if (schedulerPartitionMap.containsKey(partitionName)) {
            SchedulerPartitionEntity partitionEntity = schedulerPartitionMap.get(partitionName);

          // Associate queue to its parent queue or set queue directly to partition
            String queuePath = queue.getName();
            // The parent is looked up by its full path in this same partition. If the parent has
            // no copy there, this copy keeps its bare name as path and gets no parent link.
            // Example: parent path "root.a" and name "b" give "root.a.b". Root has no parent path
            // and keeps "root".
            if (parentQueuePath != null) {
              SchedulerQueueEntity parentQueue = partitionEntity.getQueues().get(parentQueuePath);
              if (parentQueue != null) {
                queue.setParentQueueName(parentQueue.getName());
                baseQueue.setParentQueueName(parentQueue.getName());
                queue.setParentQueue(parentQueue);

                //Adding the generated queueChild object to the childQueues of the parentQueue
                parentQueue.addChild(queue);
                parentQueue.addChildName(queue.getName());

                //New queuePath for child queue, parent queue path is prefixed to the child queue name itself
                queuePath = parentQueue.getQueuePath() + "." + queuePath;
              }
            }

          //Override queue Path to include the parent child relationship.
          queue.setQueuePath(queuePath);

          //Queue Path also added to baseQueue so that the same path is accessible in all partition objects
          baseQueue.setQueuePath(queuePath);

          //Set capacity percentage
          QueueCapacity capacity = new QueueCapacity();
          Map<String, String> effectiveMin = new LinkedHashMap<>();

          if (partitionObject.get("capacity") != null) {
            capacity.setPercentage(partitionObject.get("capacity").getAsString());
          }

          // Set effective minimum resource
          if (partitionObject.get("effectiveMinResource") != null) {
            JsonObject minResourceObject = partitionObject.getAsJsonObject("effectiveMinResource");
            if (minResourceObject.get("resourceInformations") != null) {
              JsonObject resourceInfoObject = minResourceObject.getAsJsonObject("resourceInformations");
              if (resourceInfoObject.get("resourceInformation") != null) {
                JsonArray resourceInfoArr = resourceInfoObject.getAsJsonArray("resourceInformation");
                for (JsonElement resourceElem : resourceInfoArr) {
                  JsonObject resourceObject = resourceElem.getAsJsonObject();
                  JsonElement resName = resourceObject.get("name");
                  JsonElement resValue = resourceObject.get("value");
                  if (resName != null && resValue != null) {
                    capacity.getResource().put(resName.getAsString(), resValue.getAsString());
                    effectiveMin.put(resName.getAsString(), resValue.getAsString());
                  }
                }
              }
            }
          }
          queue.setCapacity(capacity);
          queue.setEffectiveMinResource(effectiveMin);

          // Maximum capacity mirrors the minimum: its percentage comes from maxCapacity, and its
          // resources from effectiveMaxResource go into both maxCapacity and effectiveMax.
          QueueCapacity maxCapacity = new QueueCapacity();
          Map<String,String> effectiveMax = new LinkedHashMap<>();
          if (partitionObject.get("maxCapacity") != null) {
            maxCapacity.setPercentage(partitionObject.get("maxCapacity").getAsString());
          }

          // Set effective maximum resource
          if (partitionObject.get("effectiveMaxResource") != null) {
            JsonObject maxResourceObject = partitionObject.getAsJsonObject("effectiveMaxResource");
            if (maxResourceObject.get("resourceInformations") != null) {
              JsonObject resourceInfoObject = maxResourceObject.getAsJsonObject("resourceInformations");
              if (resourceInfoObject.get("resourceInformation") != null) {
                JsonArray resourceInfoArr = resourceInfoObject.getAsJsonArray("resourceInformation");
                for (JsonElement resourceElem : resourceInfoArr) {
                  JsonObject resourceObject = resourceElem.getAsJsonObject();
                  JsonElement resName = resourceObject.get("name");
                  JsonElement resValue = resourceObject.get("value");
                  if (resName != null && resValue != null) {
                    maxCapacity.getResource().put(resName.getAsString(), resValue.getAsString());
                    effectiveMax.put(resName.getAsString(), resValue.getAsString());
                  }
                }
              }
            }
          }
          queue.setMaxCapacity(maxCapacity);
          queue.setEffectiveMaxResource(effectiveMax);

          // Configured limits are kept only as name/value maps, with no percentage.
          Map<String, String> configuredMin = new LinkedHashMap<>();
          // Set configured minimum resource
          if (partitionObject.get("configuredMinResource") != null) {
            JsonObject minResourceObject = partitionObject.getAsJsonObject("configuredMinResource");
            if (minResourceObject.get("resourceInformations") != null) {
              JsonObject resourceInfoObject = minResourceObject.getAsJsonObject("resourceInformations");
              if (resourceInfoObject.get("resourceInformation") != null) {
                JsonArray resourceInfoArr = resourceInfoObject.getAsJsonArray("resourceInformation");
                for (JsonElement resourceElem : resourceInfoArr) {
                  JsonObject resourceObject = resourceElem.getAsJsonObject();
                  JsonElement resName = resourceObject.get("name");
                  JsonElement resValue = resourceObject.get("value");
                  if (resName != null && resValue != null) {
                    configuredMin.put(resName.getAsString(), resValue.getAsString());
                  }
                }
              }
            }
          }
          queue.setConfiguredMinResource(configuredMin);

          Map<String, String> configuredMax = new LinkedHashMap<>();
          // Set configured maximum resource
          if (partitionObject.get("configuredMaxResource") != null) {
            JsonObject maxResourceObject = partitionObject.getAsJsonObject("configuredMaxResource");
            if (maxResourceObject.get("resourceInformations") != null) {
              JsonObject resourceInfoObject = maxResourceObject.getAsJsonObject("resourceInformations");
              if (resourceInfoObject.get("resourceInformation") != null) {
                JsonArray resourceInfoArr = resourceInfoObject.getAsJsonArray("resourceInformation");
                for (JsonElement resourceElem : resourceInfoArr) {
                  JsonObject resourceObject = resourceElem.getAsJsonObject();
                  JsonElement resName = resourceObject.get("name");
                  JsonElement resValue = resourceObject.get("value");
                  if (resName != null && resValue != null) {
                    configuredMax.put(resName.getAsString(), resValue.getAsString());
                  }
                }
              }
            }
          }
          queue.setConfiguredMaxResource(configuredMax);

          // Each partition's copy gets its own used capacity.
          usedCapacity = new QueueCapacity();
          if (partitionObject.get("usedCapacity") != null) {
            usedCapacity.setPercentage(partitionObject.get("usedCapacity").getAsString());
          }

          // A partition-level weight replaces the queue-level weight copied from baseQueue, for
          // this copy only.
          if (partitionObject.get("weight") != null) {
            queue.setWeight(partitionObject.get("weight").getAsString());
          }

          //Set queue's used capacity
          queue.setUsedCapacity(usedCapacity);
          //Set queue partition name to set it to UI/CSV
          queue.setPartitionName(partitionName);

          if (partitionObject.get("absoluteUsedCapacity") != null) {
            queue.setAbsoluteUsedCapacity(partitionObject.get("absoluteUsedCapacity").getAsString());
          }

          // Partition queues are later fetched by full queue path, as the lookups here and in
          // validateParams do.
          partitionEntity.addToQueues(queue);
          }
        }
      }

      // Resource Usage by Partition
      if (queueObject.get("resources") != null) {
        JsonArray partitionArray = queueObject.getAsJsonObject("resources").getAsJsonArray("resourceUsagesByPartition");
        for (JsonElement partition : partitionArray) {
          JsonObject partitionObject = partition.getAsJsonObject();
          String partitionName = partitionObject.get("partitionName").getAsString();
          if (partitionName.isEmpty()) {
            partitionName = DEFAULT;
          }

          if (schedulerPartitionMap.containsKey(partitionName)) {
            // Used resources go into the used capacity of this partition's copy of the queue.
            SchedulerQueueEntity partitionQueue = schedulerPartitionMap.get(partitionName).getQueues().get(baseQueue.getQueuePath());
            usedCapacity = partitionQueue != null ? partitionQueue.getUsedCapacity() : new QueueCapacity();
            if (partitionObject.get("used") != null) {
              //Find the queue in map and set used resources to the corresponding queue
              JsonObject usedObject = partitionObject.getAsJsonObject("used");
              if (usedObject.get("resourceInformations") != null) {
                JsonObject resourceInfoObject = usedObject.getAsJsonObject("resourceInformations");
                if (resourceInfoObject.get("resourceInformation") != null) {
                  JsonArray resourceInfoArr = resourceInfoObject.getAsJsonArray("resourceInformation");
                  for (JsonElement resourceElem : resourceInfoArr) {
                    JsonObject resourceObject = resourceElem.getAsJsonObject();
                    JsonElement resName = resourceObject.get("name");
                    JsonElement resValue = resourceObject.get("value");
                    if (resName != null && resValue != null) {
                      usedCapacity.getResource().put(resName.getAsString(), resValue.getAsString());
                    }
                  }
                }
              }

            Map<String, SchedulerQueueEntity> partitionQueuesMap = schedulerPartitionMap.get(partitionName).getQueues();
            if(partitionQueuesMap.containsKey(baseQueue.getQueuePath())) {
                partitionQueuesMap.get(baseQueue.getQueuePath()).setUsedCapacity(usedCapacity);
            } else {
                LOGGER.warn("Partition information not found for the queue " + baseQueue.getQueuePath());
            }
          }
        }
      }
     }

      // A partition the queue can reach by label, but for which no capacities came back, gets a
      // placeholder copy, so the queue is listed there too. Root counts as reaching every fetched
      // partition. "*" and unfetched labels are skipped.
      Set<String> queueNodeLabels = baseQueue.getNodeLabels();
      if(baseQueue.getQueuePath().equals("root")){
        queueNodeLabels = schedulerPartitionMap.keySet();
      }

      for(String nodeLabel: queueNodeLabels){
        if(!nodeLabel.equals("*") && schedulerPartitionMap.containsKey(nodeLabel)){
          Map<String, SchedulerQueueEntity> schedulerQueues = schedulerPartitionMap.get(nodeLabel).getQueues();
          if(!schedulerQueues.containsKey(baseQueue.getQueuePath())){
            SchedulerQueueEntity queue = new SchedulerQueueEntity();
            queue.setName(baseQueue.getName());
            queue.setQueuePath(baseQueue.getQueuePath());
            // A placeholder root is marked with "*"; other placeholders take the base queue's
            // labels. A placeholder is linked under its parent only if the parent has a copy in
            // that partition. noCapacitiesReturned flags it as carrying no capacity data.
            if(queue.getQueuePath().equals("root")){
              queue.addNodeLabel("*");
            }else{
              queue.setNodeLabels(queueNodeLabels);
            }
            if(parentQueuePath!=null && schedulerQueues.containsKey(parentQueuePath)){
              queue.setParentQueueName(baseQueue.getParentQueueName());
              SchedulerQueueEntity parentQueue = schedulerQueues.get(parentQueuePath);
              queue.setParentQueue(parentQueue);
              parentQueue.addChildName(queue.getName());
              parentQueue.addChild(queue);

            }
            queue.setNoCapacitiesReturned(true);
            schedulerPartitionMap.get(nodeLabel).addToQueues(queue);
          }
        }
      }

      // Recursion passes this queue's full path, so children find this copy in each partition. The
      // recursion depth equals the depth of the queue tree.
      if (queueObject.get("queues") != null && queueObject.getAsJsonObject("queues").getAsJsonArray("queue") != null) {
        JsonArray queuesArray = queueObject.getAsJsonObject("queues").getAsJsonArray("queue");
        setQueueInfo(queuesArray, baseQueue.getQueuePath());
      }
    }
  }

  // Fetch Scheduler Configuration version
  public Integer fetchSchedulerVersionNumber() throws CpxServerException {

    // Returns the versionID from scheduler-conf/version, or null when the status is not
    // successful, the body is empty or the field is absent. Unlike the other reads, it never
    // throws on a failed status.
    LOGGER.info("Fetching schedular version number");

    ClientResponse schedulerResponse = this.getResponse("GET", SCHEDULER_CONF + VERSION, null, null);
    if (schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      String output = schedulerResponse.getEntity(String.class);
      if (output != null && !output.isEmpty()) {
        JsonObject outputObject = new JsonParser().parse(output).getAsJsonObject();
        if (outputObject.get("versionID") != null) {
          return outputObject.get("versionID").getAsInt();
        }
      }
    }
    return null;
  }

  // Fetch Scheduler global Configuration
  public List<SchedulerProperty> fetchSchedulerGlobalConfigs(Set<String> schedulerConfigsToRead) throws CpxServerException {

    LOGGER.info("Fetching scheduler global configs");
    // Keeps a property if its name is in schedulerConfigsToRead or matches the per-user
    // max-parallel-apps pattern. A failed status yields an empty list rather than an exception.
    List<SchedulerProperty> schedulerConfigs = new ArrayList<>();

    ClientResponse schedulerResponse = this.getResponse("GET", SCHEDULER_CONF, null, null);
    if (schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      String output = schedulerResponse.getEntity(String.class);
      if (output != null && !output.isEmpty()) {

        JsonObject outputObject = new JsonParser().parse(output).getAsJsonObject();
        JsonArray propertyArray = outputObject.getAsJsonArray("property");
        for(JsonElement propertyElem : propertyArray) {
          JsonObject propertyObject = propertyElem.getAsJsonObject();
          if (propertyObject.get("name") != null && propertyObject.get("value") != null) {
            String propName = propertyObject.get("name").getAsString();
            String propValue = propertyObject.get("value").getAsString();
            if(schedulerConfigsToRead.contains(propName)){
              SchedulerProperty schedulerProperty = new SchedulerProperty(propName, propValue);
              schedulerConfigs.add(schedulerProperty);
            }
            if(propName.matches(MAX_PARALLEL_APPS_PER_USER_REGEX)){
              SchedulerProperty schedulerProperty = new SchedulerProperty(propName, propValue);
              schedulerConfigs.add(schedulerProperty);
            }
          }
        }
      }
    }
    return schedulerConfigs;
  }

  /**
   * The caller's map supplies both the new values and the newVersionId, which becomes the
   * yarn.webservice.mutation-api.version entry; name-like keys are dropped. Example: {x=1,
   * newVersionId=7} gives
   * {"global-updates":[{"entry":[{"key":"x","value":"1"},{"key":"yarn.webservice.mutation-api.version","value":"7"}]}]}.
   */
  public void changeSchedulerGlobalConfigs(Map<String, String> schedulerPropertiesMap) throws CpxServerException{
    LOGGER.info("Modifying scheduler global configs.");
    List<SchedulerProperty> properties = extractNonNameProperties(schedulerPropertiesMap);
    // extract global properties
    List<SchedulerProperty> globalProperties = extractGlobalProperty(schedulerPropertiesMap);
    properties.addAll(globalProperties);
    // get put body request
    String putBody = generateRequestBody(new HashMap<String, List<SchedulerProperty>>() {{
      put("global", properties);
    }}, QueueRequestType.GLOBAL);
    // Runs after the body is built but before anything is sent. With no partition or queue given,
    // only the presence of newVersionId is checked, failing with 404.
    validateParams(null,null, schedulerPropertiesMap);
    ClientResponse schedulerResponse = this.getResponse("PUT", SCHEDULER_CONF, putBody, null);
    if (!schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      if (schedulerResponse.hasEntity()) {
        throw new CpxServerException(schedulerResponse.getEntity(String.class), schedulerResponse.getStatus());
      }
      throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

  }


  /**
   * Refreshes partitions and queues first, so that validation and the parent/children checks use
   * the RM's current tree. The version map always holds the NEW_VERSION_ID key, even when
   * newVersionId is null, so validation here only checks that the partition and queue exist.
   */
  public void changeQueueProperties(String partitionName, String queuePath, List<SchedulerProperty> queueProperties, List<Map<String, String>> siblingProperties, String newVersionId) throws CpxServerException {
    getSchedulerPartitionsFromRM();
    getSchedulerQueueInfoFromRM();

    Map<String, String> newQueueProperties = new HashMap<>();
    newQueueProperties.put(NEW_VERSION_ID, newVersionId);
    validateParams(partitionName, queuePath, newQueueProperties);

    SchedulerQueueEntity queue = schedulerPartitionMap.get(partitionName).getQueues().get(queuePath);

    // A state property, matched case-insensitively, turns the call into a state change of the
    // queue and of all its descendants; no other property in the list is then sent. Values are
    // compared upper-cased, so "running" starts and "stopped" stops; anything else gives a 400.
    SchedulerProperty stateProperty = queueProperties.stream().filter(schedulerProperty -> schedulerProperty.getName().toLowerCase().equals("state"))
        .findAny()
        .orElse(null);

    List<SchedulerProperty> globalProperties = extractGlobalProperty(newQueueProperties);
    String globalUpdate = generateRequestBody(new LinkedHashMap<String, List<SchedulerProperty>>() {{
              put("global", globalProperties);
            }}, QueueRequestType.GLOBAL);

    if (stateProperty != null) {
      if (((String) stateProperty.getValue()).toUpperCase().equals(QueueState.START.type)) {
        sendStartStopRequestToRM(partitionName, queuePath, QueueState.START, globalUpdate);
      } else if (((String) stateProperty.getValue()).toUpperCase().equals(QueueState.STOP.type)) {
        sendStartStopRequestToRM(partitionName, queuePath, QueueState.STOP, globalUpdate);
      } else {
        throw new CpxServerException("Bad Request: Incorrect state value", 400);
      }
    } else {
      // Outside the default partition, the queue's accessible-node-labels are resent with the
      // target partition added if absent, e.g. labels {x} and partition y give "x,y". The caller's
      // list is modified.
      if (!partitionName.equals(DEFAULT)){
        // set the accessible node label property in queue properties
        String nodeLabels =  String.join(",", queue.getNodeLabels());
        if(!queue.getNodeLabels().contains(partitionName)){
          nodeLabels = nodeLabels + "," + partitionName;
        }

        queueProperties.add(new SchedulerProperty(NODE_LABEL_STR, nodeLabels));
      }
      Map<String, List<SchedulerProperty>> requestBodyPropertyMap = new LinkedHashMap<>();
      // Only an exact "capacity" name, in any case, takes this branch. For a non-default
      // partition, capacity, maximum-capacity and maximum-am-resource-percent are then renamed to
      // their per-label keys. Without a capacity property, no names are renamed.
      SchedulerProperty capacityProperty = queueProperties.stream().filter(schedulerProperty -> schedulerProperty.getName().toLowerCase().equals("capacity"))
          .findAny()
          .orElse(null);
      if (capacityProperty != null) {
        if (!partitionName.equals(DEFAULT)) {
          updateCapacityKeysForPartition(partitionName, queueProperties);
        }
        requestBodyPropertyMap.put(queuePath, queueProperties);
        // Only in the case of capacity property, when
        // the queue is not the only child queue under the parent queue
        if(queue.getParentQueue() != null && queue.getParentQueue().getChildrenCount() > 1) {
          // if we need to update sibling capacities as well
          if (siblingProperties == null) {
            throw new CpxServerException("Bad Request: Sibling capacities not provided for capacity change request", 400);
          }
          for(Map<String, String> siblingProps : siblingProperties) {
            List<SchedulerProperty> siblingCapacities = extractNonNameProperties(siblingProps);
            if (!partitionName.equals(DEFAULT)){
              updateCapacityKeysForPartition(partitionName, siblingCapacities);
            }
            requestBodyPropertyMap.put(siblingProps.get("queuePath"), siblingCapacities);
          }
        }
      } else {
        requestBodyPropertyMap.put(queuePath, queueProperties);
      }

      String requestBody = generateRequestBody(requestBodyPropertyMap, QueueRequestType.UPDATE);
      // The global and queue updates are joined into one JSON object with both top-level keys and
      // sent in one PUT, so the version check and the queue change travel together.
      String mergedRequestBody = mergeRequestBody(globalUpdate, requestBody);
      ClientResponse response = this.getResponse("PUT", SCHEDULER_CONF, mergedRequestBody, null);

      if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
        if (response.hasEntity()) {
          throw new CpxServerException(response.getEntity(String.class), response.getStatus());
        }
        throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
      }
    }
   }

  /**
   * Sets one state on the queue and, for a parent, on every descendant, in one update-queue body
   * ordered queue first, then depth-first. Example: stopping root.a with children root.a.b and
   * root.a.c sends three entries with state STOPPED. A non-null globalUpdateReq is merged in. A
   * failed PUT throws with the RM's message, or with a 500.
   */
  private void sendStartStopRequestToRM(String partitionName, String queuePath, QueueState state, String globalUpdateReq) throws CpxServerException {
    LOGGER.info("reached at sendStartStopRequestToRM: " + queuePath);
    SchedulerQueueEntity queue = schedulerPartitionMap.get(partitionName).getQueues().get(queuePath);
    Map<String, List<SchedulerProperty>> queuePropertiesMap = new LinkedHashMap<>();
    SchedulerProperty stateProperty = new SchedulerProperty("state", state.type);
    queuePropertiesMap.put(queuePath, new ArrayList<SchedulerProperty>() {{
      add(stateProperty);
    }});
    if(!queue.isLeaf()) {
      sendStartStopRequestToRMUtil(queue, queuePropertiesMap, stateProperty);
    }

    String requestBody = generateRequestBody(queuePropertiesMap, QueueRequestType.UPDATE);

    if (globalUpdateReq!= null) {
      requestBody = mergeRequestBody(globalUpdateReq, requestBody);
    }
    ClientResponse schedulerResponse = this.getResponse("PUT", SCHEDULER_CONF, requestBody, null);

    if (!schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      if (schedulerResponse.hasEntity()) {
        throw new CpxServerException(schedulerResponse.getEntity(String.class), schedulerResponse.getStatus());
      }
      throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * Recurses through getChildrenQueues, giving each descendant its own one-element list that
   * shares the same state property object. The map belongs to the caller and is filled in place.
   */
  private void sendStartStopRequestToRMUtil(SchedulerQueueEntity queue, Map<String, List<SchedulerProperty>> queuePropertiesMap, SchedulerProperty stateProperty) {
      List<SchedulerQueueEntity> children = queue.getChildrenQueues();
      for ( SchedulerQueueEntity q : children) {
        queuePropertiesMap.put(q.getQueuePath(), new ArrayList<SchedulerProperty>() {{
          add(stateProperty);
        }});
        if(!q.isLeaf()){
          this.sendStartStopRequestToRMUtil(q, queuePropertiesMap, stateProperty);
      }
    }
  }

  /**
   * queuePath names the existing queue the new one goes under. The new queue's own path comes from
   * the "queuePath" entry of newQueueProperties and keys the add-queue body. The map must hold
   * newVersionId, and the partition and queue must exist, or validation throws 404 before anything
   * is sent.
   */
  public void sendAddQueueRequest(String partitionName, String queuePath, Map<String, String> newQueueProperties, List<Map<String, String>> siblingProperties) throws CpxServerException {
    LOGGER.info("reached at sendAddQueueRequest: " + queuePath);
    getSchedulerPartitionsFromRM();
    getSchedulerQueueInfoFromRM();

    validateParams(partitionName, queuePath, newQueueProperties);
    SchedulerQueueEntity queue = schedulerPartitionMap.get(partitionName).getQueues().get(queuePath);
    List<SchedulerProperty> properties = extractNonNameProperties(newQueueProperties);
    // set the accessible node label property in queue properties
    if (!partitionName.equals(DEFAULT)) {
      String nodeLabels = String.join(",", queue.getNodeLabels());
      if (!queue.getNodeLabels().contains(partitionName)) {
        nodeLabels = nodeLabels + "," + partitionName;
      }
      properties.add(new SchedulerProperty(NODE_LABEL_STR, nodeLabels));
      updateCapacityKeysForPartition(partitionName, properties);
    }
    String addRequestBody = generateRequestBody(new LinkedHashMap<String, List<SchedulerProperty>>() {{
      put(newQueueProperties.get("queuePath"), properties);
    }}, QueueRequestType.ADD);
    List<SchedulerProperty> globalProperties = extractGlobalProperty(newQueueProperties);
    String globalUpdate = generateRequestBody(new LinkedHashMap<String, List<SchedulerProperty>>() {{
      put("global", globalProperties);
    }}, QueueRequestType.GLOBAL);

    ClientResponse schedulerResponse;
    // Adding under a leaf works in steps. The leaf is stopped first, unless its state already
    // reads STOPPED. The add and the version update go in one PUT. Queue info is then re-read into
    // the existing partitions. The leaf is restarted only if it was stopped here. The restart runs
    // before the add's status is checked below.
    if (queue.isLeaf()) {
      // incoming queue is leaf queue
      boolean isStopStartRequired = true;
      if (queue.getState().toLowerCase().equals(QueueState.STOP.type.toLowerCase())) {
        // leaf queue is already STOPPED
        isStopStartRequired = false;
      }
      if (isStopStartRequired) {
        // The stop goes as its own PUT, without a version entry, before the add.
        sendStartStopRequestToRM(partitionName, queuePath, QueueState.STOP, null);
      }
      String mergedRequestBody = mergeRequestBody(globalUpdate, addRequestBody);
      schedulerResponse = this.getResponse("PUT", SCHEDULER_CONF, mergedRequestBody,null);
      // get latest scheduler queue info from the rm return the latest details
      getSchedulerQueueInfoFromRM();
      if (isStopStartRequired) {
        sendStartStopRequestToRM(partitionName, queuePath, QueueState.START, null);
      }
    } else {
      // This is intermediate, need to adjust capacities
      if (siblingProperties == null) {
        throw new CpxServerException("Bad Request: No sibling capacities provided", 400);
      }
      // Adding under a parent that already has children needs every sibling's new capacity, and a
      // missing list gives a 400. add-queue, the sibling update-queue and global-updates are
      // merged into one PUT.
      Map<String, List<SchedulerProperty>> queuesPropertiesMap = new LinkedHashMap<>();
      for (Map<String, String> sibling : siblingProperties) {
        List<SchedulerProperty> siblingProp = extractNonNameProperties(sibling);
        if (!partitionName.equals(DEFAULT)) {
          updateCapacityKeysForPartition(partitionName, siblingProp);
        }
        queuesPropertiesMap.put(sibling.get("queuePath"), siblingProp);
      }

      // make body for sibling
      String updateRequestBody = generateRequestBody(queuesPropertiesMap, QueueRequestType.UPDATE);
      String mergedRequestBody = mergeRequestBody(addRequestBody, updateRequestBody, globalUpdate);
      //send request to add queue
      schedulerResponse = this.getResponse("PUT", SCHEDULER_CONF, mergedRequestBody, null );
    }

    if (!schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      if (schedulerResponse.hasEntity()) {
        throw new CpxServerException(schedulerResponse.getEntity(String.class), schedulerResponse.getStatus());
      }
      throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * newVersionId is optional; when null there is no version check and no global-updates entry. The
   * queue and its descendants are stopped in a separate PUT just before the delete, which stays in
   * effect if the delete then fails.
   */
  public void sendDeleteQueueRequest(String partitionName, String queuePath, String newVersionId, List<Map<String,String>> siblingProperties) throws CpxServerException {
    LOGGER.info("reached at sendDeleteQueueRequest");
    getSchedulerPartitionsFromRM();
    getSchedulerQueueInfoFromRM();

    Map<String, String> newQueueProperties = null;
    String globalUpdate = null;
    if( newVersionId != null) {
      newQueueProperties = new HashMap<String, String>() {{
        put(NEW_VERSION_ID, newVersionId);
      }};
      List<SchedulerProperty> globalProperties = extractGlobalProperty(newQueueProperties);
      globalUpdate = generateRequestBody(new LinkedHashMap<String, List<SchedulerProperty>>() {{
        put("global", globalProperties);
      }}, QueueRequestType.GLOBAL);
    }

    validateParams(partitionName, queuePath, newQueueProperties);
    SchedulerQueueEntity queue = schedulerPartitionMap.get(partitionName).getQueues().get(queuePath);

    // remove-queue takes only the path, e.g. {"remove-queue":"root.a.b"}; the null list is never
    // read.
    String removeBody = generateRequestBody(new HashMap<String, List<SchedulerProperty>>() {{
      put(queuePath, null);
    }}, QueueRequestType.DELETE);
    // Sibling rebalancing applies only when the parent has more than one child. A queue still
    // holding capacity needs sibling capacities, or a 400 follows. A queue already at 0 sends no
    // sibling updates, even if some are given. The capacity percentage must parse as a number.
    SchedulerQueueEntity parentQueue = queue.getParentQueue();
    if (parentQueue.getChildrenCount() > 1) {
      double queueCapacity = Double.parseDouble(queue.getCapacity().getPercentage());
      if (siblingProperties == null && queueCapacity > 0) {
        throw new CpxServerException("Bad Request: Queue Capacity needs to be set to zero before deleting queue", 400);
      }
      if (queueCapacity != 0) {
        Map<String, List<SchedulerProperty>> queuesPropertiesMap = new LinkedHashMap<>();
        for (Map<String, String> siblingQueueMap : siblingProperties) {
          List<SchedulerProperty> siblingProp = extractNonNameProperties(siblingQueueMap);
          if (!partitionName.equals(DEFAULT)) {
            // In a labelled partition, sibling updates carry the deleted queue's accessible
            // labels, without the partition added, before their capacity keys are renamed.
            String nodeLabels = String.join(",", queue.getNodeLabels());
            siblingProp.add(new SchedulerProperty(NODE_LABEL_STR, nodeLabels));
            updateCapacityKeysForPartition(partitionName, siblingProp);
          }
          queuesPropertiesMap.put(siblingQueueMap.get("queuePath"), siblingProp);
        }

        //add it to the body
        String updateBody = generateRequestBody(queuesPropertiesMap, QueueRequestType.UPDATE);
        removeBody = mergeRequestBody(removeBody, updateBody);
      }
    }
    // Merged last, so the body holds remove-queue, possibly update-queue, and global-updates as
    // separate top-level keys.
    if(globalUpdate != null) {
      removeBody = mergeRequestBody(removeBody, globalUpdate);
    }
    // stop the queue at the leaf level, once the request is known to be complete
    sendStartStopRequestToRM(partitionName,queuePath, QueueState.STOP, null);
    ClientResponse schedulerResponse = this.getResponse("PUT", SCHEDULER_CONF, removeBody, null);
    if (!schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      if (schedulerResponse.hasEntity()) {
        throw new CpxServerException(schedulerResponse.getEntity(String.class), schedulerResponse.getStatus());
      }
      throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * Drops keys naming the queue or the version, compared lowercased, so "queuePath" and
   * "QUEUEPATH" both go. The rest keep the map's iteration order and values. Example:
   * {queuePath=root.a, capacity=40} gives one property, capacity=40.
   */
  private List<SchedulerProperty> extractNonNameProperties(Map<String, String> propertiesMap) {
    List<SchedulerProperty> queueProperties = new ArrayList<>();
    Set<String> nameProperties = new HashSet<String>() {{
      add("name");
      add("queuename");
      add("queuepath");
      add("newversionid");
    }};
    for (String propKey : propertiesMap.keySet()) {
      if (!nameProperties.contains(propKey.toLowerCase())) {
        queueProperties.add(new SchedulerProperty(propKey, propertiesMap.get(propKey)));
      }
    }
    return queueProperties;
  }

  /**
   * Only the exact key "newVersionId" counts. Its value is re-keyed as
   * yarn.webservice.mutation-api.version, so the list holds zero or one property.
   */
  private List<SchedulerProperty> extractGlobalProperty(Map<String, String> propertiesMap) {
    List<SchedulerProperty> queueProperties = new ArrayList<>();
    Set<String> globalProperties = new HashSet<String>() {{
      add(NEW_VERSION_ID);
    }};
    for (String propKey : propertiesMap.keySet()) {
      if (globalProperties.contains(propKey)) {
        queueProperties.add(new SchedulerProperty(YARN_MUTATION_VERSION, propertiesMap.get(propKey)));
      }
    }
    return queueProperties;
  }

  /**
   * Builds, without sending, the body that sendAddQueueRequest would apply, for use with the
   * validate endpoint; it adds no version entry and makes no validateParams call. Under a leaf, it
   * merges add-queue with an update stopping that leaf, like the stop sent before a real add.
   * Under a parent, it merges add-queue with the sibling capacity updates, which are then
   * required.
   */
  private String setupAddQueue(String partitionName, String queuePath, Map<String, String> newQueueProperties, List<Map<String, String>> siblingProperties) throws CpxServerException {
    getSchedulerPartitionsFromRM();
    getSchedulerQueueInfoFromRM();

    SchedulerQueueEntity queue = schedulerPartitionMap.get(partitionName).getQueues().get(queuePath);
    List<SchedulerProperty> properties = extractNonNameProperties(newQueueProperties);
    // set the accessible node label property in queue properties
    if (!partitionName.equals(DEFAULT)) {
      String nodeLabels = String.join(",", queue.getNodeLabels());
      if (!queue.getNodeLabels().contains(partitionName)) {
        nodeLabels = nodeLabels + "," + partitionName;
      }
      properties.add(new SchedulerProperty(NODE_LABEL_STR, nodeLabels));
      updateCapacityKeysForPartition(partitionName, properties);
    }
    String addRequestBody = generateRequestBody(new LinkedHashMap<String, List<SchedulerProperty>>() {{
      put(newQueueProperties.get("queuePath"), properties);
    }}, QueueRequestType.ADD);
    LOGGER.info("Add request body: " + addRequestBody );
    if (queue.isLeaf()) {
      //add command is at child level
      // Stop the queue's state for validate
      Map<String, List<SchedulerProperty>> queuePropertiesMap = new LinkedHashMap<>();
      SchedulerProperty stateProperty = new SchedulerProperty("state", QueueState.STOP.type);
      queuePropertiesMap.put(queuePath, new ArrayList<SchedulerProperty>() {{
        add(stateProperty);
      }});
      String stopRequestBody = generateRequestBody(queuePropertiesMap, QueueRequestType.UPDATE);
      // add-queue and update-queue are separate top-level keys, so both survive the merge.
      return mergeRequestBody(addRequestBody,stopRequestBody);

    } else {
      // This is intermediate, need to adjust capacities
      if (siblingProperties == null) {
        throw new CpxServerException("Bad Request: No sibling capacities provided", 400);
      }
      Map<String, List<SchedulerProperty>> queuesPropertiesMap = new LinkedHashMap<>();
      for (Map<String, String> sibling : siblingProperties) {
        List<SchedulerProperty> siblingProp = extractNonNameProperties(sibling);
        if (!partitionName.equals(DEFAULT)) {
          updateCapacityKeysForPartition(partitionName, siblingProp);
        }
        queuesPropertiesMap.put(sibling.get("queuePath"), siblingProp);
      }

      // make body for sibling
      String updateRequestBody = generateRequestBody(queuesPropertiesMap, QueueRequestType.UPDATE);
      return mergeRequestBody(addRequestBody, updateRequestBody);
    }
  }


  /**
   * Gives the same output as generateRequestBody, but takes partition, then queue path, then
   * properties, and flattens all partitions' queues into one array. A queue path present in two
   * partitions therefore yields two entries. DELETE returns only the first queue path found. For
   * GLOBAL, both keys are ignored and each list becomes a bare params object.
   */
  private String generateBatchRequestBody(Map<String, Map<String, List<SchedulerProperty>>> partitionQueueProperties, QueueRequestType queueRequestType) {
    JsonArray queueRequest = new JsonArray();
    JsonObject body = new JsonObject();
    // body needs to only contain queuepath
    if (queueRequestType.equals(QueueRequestType.DELETE)) {
      for (String partitionName : partitionQueueProperties.keySet()) {
        Map<String, List<SchedulerProperty>> queueProperties = partitionQueueProperties.get(partitionName);
        for (String queuePath : queueProperties.keySet()) {
          body.addProperty(queueRequestType.type, queuePath);
          return body.toString();
        }
      }
    }
    // for GLOBAL type, body will contain global param list, there are no queue
    // respective properties
    for (String partitionName : partitionQueueProperties.keySet()) {
      Map<String, List<SchedulerProperty>> queueProperties = partitionQueueProperties.get(partitionName);
      for (String queuePath : queueProperties.keySet()) {
        List<SchedulerProperty> properties = queueProperties.get(queuePath);// make and add to json
        JsonArray entryArray = new JsonArray();
        for (SchedulerProperty p : properties) {
          JsonObject propObject = new JsonObject();
          propObject.addProperty("key", p.getName());
          propObject.addProperty("value", p.getValue() == null ? "" : p.getValue().toString());
          entryArray.add(propObject);
        }
        JsonObject paramsObject = new JsonObject();
        paramsObject.add("entry", entryArray);
        if(!queueRequestType.equals(QueueRequestType.GLOBAL)) {
          JsonObject queueObject = new JsonObject();

          queueObject.addProperty("queue-name", queuePath);
          queueObject.add("params", paramsObject);
          queueRequest.add(queueObject);
        }else{
          queueRequest.add(paramsObject);
        }
      }
    }
    body.add(queueRequestType.type, queueRequest);
    return body.toString();
  }

  /**
   * Turns a map of queue path to properties into the mutation JSON. Example UPDATE:
   * {root.a=[capacity=40]} gives
   * {"update-queue":[{"queue-name":"root.a","params":{"entry":[{"key":"capacity","value":"40"}]}}]}.
   * ADD works the same way under "add-queue". GLOBAL drops the key and gives
   * {"global-updates":[{"entry":[...]}]}. Null values become empty strings, and every value is
   * sent as text.
   */
  private String generateRequestBody(Map<String, List<SchedulerProperty>> queueProperties, QueueRequestType queueRequestType) {
    JsonArray queueRequest = new JsonArray();
    JsonObject body = new JsonObject();

    // body needs to only contain queuepath
    if (queueRequestType.equals(QueueRequestType.DELETE)) {
      for (String queuePath : queueProperties.keySet()) {
        body.addProperty(queueRequestType.type,queuePath);
        return body.toString();
      }

    }
    // for GLOBAL type, body will contain global param list, there are no queue
    // respective properties
    for (String queuePath : queueProperties.keySet()) {
      List<SchedulerProperty> properties = queueProperties.get(queuePath);// make and add to json
      JsonArray entryArray = new JsonArray();
      for (SchedulerProperty p : properties) {
        JsonObject propObject = new JsonObject();
        propObject.addProperty("key", p.getName());
        propObject.addProperty("value", p.getValue() == null ? "" : p.getValue().toString());
        entryArray.add(propObject);
      }
      JsonObject paramsObject = new JsonObject();
      paramsObject.add("entry", entryArray);

      if(!queueRequestType.equals(QueueRequestType.GLOBAL)) {
        JsonObject queueObject = new JsonObject();

        queueObject.addProperty("queue-name", queuePath);
        queueObject.add("params", paramsObject);
        queueRequest.add(queueObject);
      }else{
        queueRequest.add(paramsObject);
      }
    }
    body.add(queueRequestType.type, queueRequest);
    return body.toString();
  }

  /**
   * Parses each body and copies its top-level keys into one ordered map, so a later body with the
   * same key replaces the earlier one entirely. Callers therefore merge bodies of different kinds.
   * Every value that generateRequestBody writes is a string, so Gson's numeric conversion leaves
   * them as they are.
   */
  private String mergeRequestBody(String... requests) {
    LinkedHashMap result = new LinkedHashMap();
    for (String body : requests) {
      LinkedHashMap bodyMap = new Gson().fromJson(body, LinkedHashMap.class);
      result.putAll(bodyMap);
    }
    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    return gson.toJson(result);
   }

  /**
   * Runs three checks, each skipped when its argument is null: the map must contain newVersionId,
   * the partition must be in schedulerPartitionMap, and the queue path must be among that
   * partition's queues. Any failure throws 404. Only the presence of the version key is checked,
   * not its value.
   */
  private void validateParams(String partitionName, String queuePath, Map newQueueProperties) throws CpxServerException {
    if (newQueueProperties!= null && !newQueueProperties.containsKey(NEW_VERSION_ID)) {
      throw new CpxServerException("New version Id not found", 404);
    }
    if(partitionName != null && !schedulerPartitionMap.containsKey(partitionName)){
      throw new CpxServerException("No such partition found", 404);
    }else{
      if(queuePath != null && !schedulerPartitionMap.get(partitionName).getQueues().containsKey(queuePath)){
        throw new CpxServerException("No such queue found", 404);
      }
    }
  }

  /**
   * Renames in place, matching names case-insensitively but keeping their case. Example: partition
   * "gpu" turns "maximum-capacity" into "accessible-node-labels.gpu.maximum-capacity". Renamed
   * names no longer match the set, so a second pass leaves them alone; other names, including
   * accessible-node-labels itself, are untouched.
   */
  private void updateCapacityKeysForPartition(String partitionName, List<SchedulerProperty> queueProperties) {
    for (SchedulerProperty property: queueProperties) {
      if (NODE_LABEL_SUPPORTED_PROPS.contains(property.getName().toLowerCase())) {
        String key = NODE_LABEL_STR + "." + partitionName + "." + property.getName();
        property.setName(key);
      }
    }
  }


  /**
   * Lowercased property names that updateCapacityKeysForPartition scopes to a partition with the
   * accessible-node-labels.<partition>. prefix.
   */
  private static final Set<String> NODE_LABEL_SUPPORTED_PROPS = new HashSet<String>() {{
    add("capacity");
    add("maximum-capacity");
    add("maximum-am-resource-percent");
  }};

  /**
   * To extract multi level queue properties
   * @param propertyLevels
   * @param propertyObject
   * @return
   */
  private String extractMultiLevelProperty(String[] propertyLevels, JsonObject propertyObject) {
    // Walks every level but the last as nested objects, returning null as soon as one is absent or
    // not an object; the last level is read as a string. Example: ["a","b"] reads object a, then
    // its field b.
    int i = 0;
    while (i < propertyLevels.length - 1) {
      JsonElement propElem = propertyObject.get(propertyLevels[i++]);
      if (!(propElem instanceof JsonObject)) {
        return null;
      }
      propertyObject = propElem.getAsJsonObject();
    }

    if (propertyObject.get(propertyLevels[i]) != null) {
      return propertyObject.get(propertyLevels[i]).getAsString();
    }

    return null;
  }

  /**
   * Builds the info URL from the current active RM on each call and calls the client directly, so
   * it gets no failover retry, and its response is returned unchecked.
   */
  public ClientResponse getCluster() {
    String rmUrl = clusterEntity.getActiveRMUrl();
    rmUrl = StringUtil.trimTrailingSlash(rmUrl);
    String url = rmUrl + API + "info";
    return clientInstance.httpGet(url);
  }

  /**
   * Hits validate API
   * @param requestType
   * @param partitionName
   * @param queuePath
   * @param newQueueProperties
   * @param siblingProperties
   * @return
   * @throws CpxServerException
   */
  public ClientResponse validateApi(String requestType, String partitionName, String queuePath, Map<String, String> newQueueProperties, List<Map<String, String>> siblingProperties) throws CpxServerException {
    // Each supported type builds a body without applying it and POSTs it to
    // scheduler-conf/validate, asking for XML. "POST" stands for an add, "PUT" for a queue change,
    // "PUT_SCHEDULER_CONFIGS" for global settings and "DELETE" for a removal. A failed validation
    // throws with the RM's message or a 400; an unknown type returns null.
    LOGGER.info("reached  at validateApi");
    switch(requestType){

      case "POST":{
        String postRequestBody = setupAddQueue(partitionName, queuePath, newQueueProperties, siblingProperties);
        LOGGER.info("Request Body for POST Validate API:" + postRequestBody);
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaders.ACCEPT, MediaType.APPLICATION_XML);
        ClientResponse schedulerResponse = this.getResponse("POST", SCHEDULER_CONF + VALIDATE, postRequestBody, headers);
        if (!schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
          if (schedulerResponse.hasEntity()) {
            throw new CpxServerException(schedulerResponse.getEntity(String.class), schedulerResponse.getStatus());
          }
          throw new CpxServerException("New configuration is invalid or some exception has occurred", Response.Status.BAD_REQUEST.getStatusCode());
        }else{
          return schedulerResponse;
        }
      }
      case "PUT":{
        String putRequestBody = setupPutQueue(partitionName, queuePath, newQueueProperties, siblingProperties);
        LOGGER.info("Request Body for Validate API:" + putRequestBody);
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaders.ACCEPT, MediaType.APPLICATION_XML);
        ClientResponse schedulerResponse = this.getResponse("POST", SCHEDULER_CONF + VALIDATE, putRequestBody, headers);
        if (!schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
          if (schedulerResponse.hasEntity()) {
            throw new CpxServerException(schedulerResponse.getEntity(String.class), schedulerResponse.getStatus());
          }
          throw new CpxServerException("New configuration is invalid or some exception has occurred", Response.Status.BAD_REQUEST.getStatusCode());
        }else{
          return schedulerResponse;
        }
      }
      case "PUT_SCHEDULER_CONFIGS":{
        String putRequestBody = setupPutConfig(newQueueProperties);
        LOGGER.info("Request Body for Validate API:" + putRequestBody);
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaders.ACCEPT, MediaType.APPLICATION_XML);
        ClientResponse schedulerResponse = this.getResponse("POST", SCHEDULER_CONF + VALIDATE, putRequestBody, headers);
        if (!schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
          if (schedulerResponse.hasEntity()) {
            throw new CpxServerException(schedulerResponse.getEntity(String.class), schedulerResponse.getStatus());
          }
          throw new CpxServerException("New configuration is invalid or some exception has occurred", Response.Status.BAD_REQUEST.getStatusCode());
        }else{
          return schedulerResponse;
        }

      }
      case "DELETE":{
        String requestBody = setupDeleteQueue(partitionName, queuePath, siblingProperties);
        LOGGER.info("Request Body for DELETE Validate API:" + requestBody);
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaders.ACCEPT, MediaType.APPLICATION_XML);
        ClientResponse schedulerResponse = this.getResponse("POST", SCHEDULER_CONF + VALIDATE, requestBody, headers);

        if (!schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
          if (schedulerResponse.hasEntity()) {
            throw new CpxServerException(schedulerResponse.getEntity(String.class), schedulerResponse.getStatus());
          }
          throw new CpxServerException("New configuration is invalid or some exception has occurred", Response.Status.BAD_REQUEST.getStatusCode());
        }else{
          return schedulerResponse;
        }
      }
      default:{
        return null;
      }
    }
  }

  /**
   * Builds the validation body for global settings: name-like and version keys are dropped, and
   * the rest become one global-updates entry list.
   */
  private String setupPutConfig(Map newQueueProperties) {
    List<SchedulerProperty> properties = extractNonNameProperties(newQueueProperties);
    return generateRequestBody(new HashMap<String, List<SchedulerProperty>>() {{
      put("global", properties);
    }}, QueueRequestType.GLOBAL);
  }

  /**
   * Builds, for validation, the update body a queue change would send. Unlike
   * changeQueueProperties, it keeps every key of the map as a property and adds no version entry.
   * A state-only request yields the state cascade over the queue and its descendants. State mixed
   * with other properties sends them all, state included, for this queue only.
   */
  private String setupPutQueue(String partitionName, String queuePath, Map<String, String> queueProperties, List<Map<String, String>> siblingProperties) throws CpxServerException{

    getSchedulerPartitionsFromRM();
    getSchedulerQueueInfoFromRM();

    List<SchedulerProperty> propertiesToBeModified = new ArrayList<>();
    for(String key : queueProperties.keySet()){
      propertiesToBeModified.add(new SchedulerProperty(key,queueProperties.get(key)));
    }
    SchedulerQueueEntity queue = schedulerPartitionMap.get(partitionName).getQueues().get(queuePath);
    SchedulerProperty stateProperty = propertiesToBeModified.stream().filter(schedulerProperty -> schedulerProperty.getName().toLowerCase().equals("state")).findAny().orElse(null);
    Map<String, List<SchedulerProperty>> statePropertiesMap = new LinkedHashMap<>();
    Map<String, List<SchedulerProperty>> requestBodyPropertyMap = new LinkedHashMap<>();

    if(stateProperty!=null) {
      // Both branches build the same cascade that sendStartStopRequestToRM sends, but into
      // statePropertiesMap, without sending it.
      if (((String) stateProperty.getValue()).toUpperCase().equals(QueueState.START.type)) {
        SchedulerProperty newStateProperty = new SchedulerProperty("state", QueueState.START.type);
        statePropertiesMap.put(queuePath, new ArrayList<SchedulerProperty>() {{
          add(newStateProperty);
        }});
        if (!queue.isLeaf()) {
          // queue is not a leaf
          this.sendStartStopRequestToRMUtil(queue, statePropertiesMap, newStateProperty);
        }
      } else if (((String) stateProperty.getValue()).toUpperCase().equals(QueueState.STOP.type)) {
        SchedulerProperty newStateProperty = new SchedulerProperty("state", QueueState.STOP.type);
        statePropertiesMap.put(queuePath, new ArrayList<SchedulerProperty>() {{
          add(newStateProperty);
        }});
        if (!queue.isLeaf()) {
          // queue is not a leaf
          this.sendStartStopRequestToRMUtil(queue, statePropertiesMap, newStateProperty);
        }
      } else {
        throw new CpxServerException("Bad Request: Incorrect state value", 400);
      }

      // When state was the only property, the list is emptied, so the check at the end returns the
      // cascade instead of an empty update.
      if(propertiesToBeModified.size()==1){
        propertiesToBeModified.clear();
      }
    }

    // A state-only request is validated as its state cascade, like the change sent later, so it
    // gets no node label property.
    if (!partitionName.equals(DEFAULT) && (stateProperty == null || !propertiesToBeModified.isEmpty())){
      // set the accessible node label property in queue properties
      String nodeLabels =  String.join(",", queue.getNodeLabels());
      if(!queue.getNodeLabels().contains(partitionName)){
        nodeLabels = nodeLabels + "," + partitionName;
      }

      propertiesToBeModified.add(new SchedulerProperty(NODE_LABEL_STR, nodeLabels));
    }

    // Capacity handling matches changeQueueProperties: an exact "capacity" name renames the
    // partition-scoped keys and requires sibling capacities when the parent has more than one
    // child.
    SchedulerProperty capacityProperty = propertiesToBeModified.stream().filter(schedulerProperty -> schedulerProperty.getName().toLowerCase().equals("capacity"))
        .findAny()
        .orElse(null);
    if (capacityProperty != null) {
      if (!partitionName.equals(DEFAULT)) {
        updateCapacityKeysForPartition(partitionName, propertiesToBeModified);
      }
      requestBodyPropertyMap.put(queuePath, propertiesToBeModified);
      // Only in the case of capacity property, when
      // the queue is not the only child queue under the parent queue
      if(queue.getParentQueue() != null && queue.getParentQueue().getChildrenCount() > 1) {
        // if we need to update sibling capacities as well
        if (siblingProperties == null) {
          throw new CpxServerException("Bad Request: Sibling capacities not provided for capacity change request", 400);
        }
        for(Map<String, String> siblingProps : siblingProperties) {
          List<SchedulerProperty> siblingCapacities = extractNonNameProperties(siblingProps);
          if (!partitionName.equals(DEFAULT)){
            updateCapacityKeysForPartition(partitionName, siblingCapacities);
          }
          requestBodyPropertyMap.put(siblingProps.get("queuePath"), siblingCapacities);
        }
      }
    } else {
      requestBodyPropertyMap.put(queuePath, propertiesToBeModified);
    }

    // Taken only for state-only requests: the queue's own entry is then empty, so the cascade
    // built above replaces the regular body.
    if(!statePropertiesMap.isEmpty() && requestBodyPropertyMap.get(queuePath).size()==0){
      return generateRequestBody(statePropertiesMap, QueueRequestType.UPDATE);
    }
    return generateRequestBody(requestBodyPropertyMap, QueueRequestType.UPDATE);
  }

  private String setupDeleteQueue(String partitionName, String queuePath, List<Map<String, String>> siblingProperties) throws CpxServerException {
    // check if queue exists in partition
    getSchedulerPartitionsFromRM();
    getSchedulerQueueInfoFromRM();
    // Checks that the partition and queue exist and applies the same capacity rule as
    // sendDeleteQueueRequest. It returns only the remove-queue body; sibling capacities are left
    // out even when given.
    validateParams(partitionName, queuePath, null);
    SchedulerQueueEntity queue = schedulerPartitionMap.get(partitionName).getQueues().get(queuePath);
    SchedulerQueueEntity parentQueue = queue.getParentQueue();
    if (parentQueue.getChildrenCount() > 1) {
      double queueCapacity = Double.parseDouble(queue.getCapacity().getPercentage());
      if (siblingProperties == null && queueCapacity > 0) {
        throw new CpxServerException("Bad Request: Queue Capacity needs to be set to zero before deleting queue", 400);
      }
    }
    return generateRequestBody(new HashMap<String, List<SchedulerProperty>>() {{
      put(queuePath, null);
    }}, QueueRequestType.DELETE);
  }

  public ClientResponse batchOperation(List<SchedulerQueueRequest> queueRequests, Map<String, String> configPropertiesMap, String newVersionId, Boolean validate) throws CpxServerException {
    // Applies or validates several queue requests at once, grouped by partition, in one body
    // merged with a global-updates list from configPropertiesMap. When applying, the version
    // becomes an extra global entry. When validating, no version is added, and the body is POSTed
    // to the validate endpoint, whose response is returned. A failed status throws with the RM's
    // message, or with 400 when validating and 500 when applying.
    getSchedulerPartitionsFromRM();
    getSchedulerQueueInfoFromRM();

    Map<String, Map<String, List<SchedulerProperty>>> partitionRequestBodyPropertyMap = new LinkedHashMap<>();
    Map<String, List<SchedulerProperty>> requestBodyPropertyMap = new LinkedHashMap<>();
    List<SchedulerProperty> globalProperties = SchedulerProperty.mapToSchedulerProperty(configPropertiesMap);
    String globalUpdate = "";
    if (!validate) {
      Map<String, String> newQueueProperties = new HashMap<>();
      newQueueProperties.put(NEW_VERSION_ID, newVersionId);
      // The map built here always contains the key, so this check passes whatever newVersionId
      // holds.
      validateParams(null, null, newQueueProperties);

      globalProperties.addAll(extractGlobalProperty(newQueueProperties));
    }
    Map<String, Map<String, List<SchedulerProperty>>> genericGlobalPropertyMap = new HashMap<>();
    Map<String, List<SchedulerProperty>> globalPropertyMap = new HashMap<String, List<SchedulerProperty>>() {{
      put("global", globalProperties);
    }};
    // Wrapped under an empty outer key and a "global" queue key to fit generateBatchRequestBody's
    // two-level shape; both keys are ignored for GLOBAL.
    genericGlobalPropertyMap.put("", globalPropertyMap);
    // get put body request
    globalUpdate = generateBatchRequestBody(genericGlobalPropertyMap, QueueRequestType.GLOBAL);

    for (SchedulerQueueRequest queueRequest : queueRequests) {
      String partitionName = queueRequest.getPartitionName();
      String queuePath = queueRequest.getQueuePath();
      validateParams(partitionName, queuePath, null);
      // Requests for the same partition share one queue map. A later request for the same queue
      // path, or a sibling entry with that path, replaces the earlier list.
      if (partitionRequestBodyPropertyMap.containsKey(partitionName)) {
        requestBodyPropertyMap = partitionRequestBodyPropertyMap.get(partitionName);
      } else {
        requestBodyPropertyMap = new LinkedHashMap<>();
      }
      List<SchedulerProperty> queueProperties = queueRequest.getQueueProperties();
      SchedulerQueueEntity queue = schedulerPartitionMap.get(partitionName).getQueues().get(queuePath);
      SchedulerProperty stateProperty = queueRequest.getQueueProperties().stream().filter(schedulerProperty -> schedulerProperty.getName().toLowerCase().equals("state"))
          .findAny()
          .orElse(null);

      // For a parent queue, the state is also set on every descendant, through entries written
      // into this partition's map.
      if (stateProperty != null) {
        // we will send the update body
        queueProperties.add(stateProperty);
        if (!queue.isLeaf()) {
          //there are children queues do the state update for children too.
          this.sendStartStopRequestToRMUtil(queue, requestBodyPropertyMap, stateProperty);
        }
      }

      if (!partitionName.equals(DEFAULT)) {
        // set the accessible node label property in queue properties
        String nodeLabels = String.join(",", queue.getNodeLabels());
        if (!queue.getNodeLabels().contains(partitionName)) {
          nodeLabels = nodeLabels + "," + partitionName;
        }

        queueProperties.add(new SchedulerProperty(NODE_LABEL_STR, nodeLabels));
      }
      // Unlike the single-queue methods, the regex also counts names already scoped, such as
      // "accessible-node-labels.gpu.capacity". Renaming skips those, because they are not in
      // NODE_LABEL_SUPPORTED_PROPS.
      SchedulerProperty capacityProperty = queueProperties.stream().filter(schedulerProperty -> schedulerProperty.getName().toLowerCase().matches(CAPACITY_REGEX))
          .findAny()
          .orElse(null);
      if (capacityProperty != null) {
        if (!partitionName.equals(DEFAULT)) {
          updateCapacityKeysForPartition(partitionName, queueProperties);
        }
        requestBodyPropertyMap.put(queuePath, queueProperties);
        // Only in the case of capacity property, when
        // the queue is not the only child queue under the parent queue
        if (queue.getParentQueue() != null && queue.getParentQueue().getChildrenCount() > 1) {
          // if we need to update sibling capacities as well
          if (queueRequest.getSiblingCapacities() == null) {
            throw new CpxServerException("Bad Request: Sibling capacities not provided for capacity change request", 400);
          }
          for (Map<String, String> siblingProps : queueRequest.getSiblingCapacities()) {
            List<SchedulerProperty> siblingCapacities = extractNonNameProperties(siblingProps);
            if (!partitionName.equals(DEFAULT)) {
              updateCapacityKeysForPartition(partitionName, siblingCapacities);
            }
            requestBodyPropertyMap.put(siblingProps.get("queuePath"), siblingCapacities);
          }
        }
      } else {
        requestBodyPropertyMap.put(queuePath, queueProperties);
      }
      partitionRequestBodyPropertyMap.put(partitionName, requestBodyPropertyMap);
    }
    String requestBody = generateBatchRequestBody(partitionRequestBodyPropertyMap, QueueRequestType.UPDATE);
    // update-queue and global-updates are distinct top-level keys, so the merge keeps both.
    String mergedReqBody = mergeRequestBody(requestBody, globalUpdate);
    if(validate){
      LOGGER.info("Batch operation with validation");
      Map<String, String> headers = new HashMap<>();
      headers.put(HttpHeaders.ACCEPT, MediaType.APPLICATION_XML);
      // HIT POST request at validate API end point
      ClientResponse schedulerResponse = this.getResponse("POST", SCHEDULER_CONF + VALIDATE, mergedReqBody, headers);
      if (!schedulerResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
        if (schedulerResponse.hasEntity()) {
          throw new CpxServerException(schedulerResponse.getEntity(String.class), schedulerResponse.getStatus());
        }
        throw new CpxServerException("New configuration is invalid or some exception has occurred", Response.Status.BAD_REQUEST.getStatusCode());
      } else {
        return schedulerResponse;
      }

    }
    //send the request to scheduler-conf
    ClientResponse response = this.getResponse("PUT", SCHEDULER_CONF, mergedReqBody, null);
    if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      if (response.hasEntity()) {
        throw new CpxServerException(response.getEntity(String.class), response.getStatus());
      }
      throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    return response;
  }

  /*enum for Queue Type*/
  enum QueueRequestType {
    /**
     * Each constant's type is the top-level key of a scheduler-conf mutation body. UPDATE and ADD
     * hold arrays of queue entries, DELETE a single path, and GLOBAL an array of entry lists.
     */
    UPDATE("update-queue"),
    ADD("add-queue"),
    DELETE("remove-queue"),
    GLOBAL("global-updates");

    public final String type;

    QueueRequestType(String type) {
      this.type = type;
    }
  }

  /**
   * type is the queue state string sent in updates and compared with a queue's state: START maps
   * to "RUNNING", STOP to "STOPPED".
   */
  enum QueueState {
    START("RUNNING"),
    STOP("STOPPED");

    private String type;

    QueueState(String type) {
      this.type = type;
    }
  }

  // Methods specific to Node Labels
  /**
   * Method to get all the node labels from RM
   *
   * @return
   * @throws CpxServerException
   */
  public Map<String, NodeLabelEntity> getNodeLabelsFromRM() throws CpxServerException {
    // Returns label name to entity, in response order. An empty body gives an empty map; a failed
    // status throws 500. nodeLabelInfo may be a single object or an array, so the object form is
    // tried first. Any exception, such as reading an array as an object, falls back to the array
    // form.
    LOGGER.info("Reached at getNodeLabelsFromRM");

    Map<String, NodeLabelEntity> labelsMap = new LinkedHashMap<>();

    ClientResponse partitionResponse = this.getResponse("GET", GET_NODE_LABELS, null, null);

    if (partitionResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      String output = partitionResponse.getEntity(String.class);
      if (output != null && !output.isEmpty()) {
        JsonObject jsonObject = new JsonParser().parse(output).getAsJsonObject();
        if (jsonObject.get("nodeLabelInfo") != null) {
          // handling if response is an object
          try {
            JsonObject nodeLabelObject = jsonObject.getAsJsonObject("nodeLabelInfo");
            if (nodeLabelObject != null) {
              String labelName = nodeLabelObject.get("name").getAsString();
              boolean exclusivity = nodeLabelObject.get("exclusivity").getAsBoolean();
              Map<String, String> resourceMap = getResourceMapFromNodeLabel(nodeLabelObject);
              labelsMap.put(labelName, new NodeLabelEntity(labelName, exclusivity, resourceMap));
            }
          } catch (Exception e) {
            // handling if response is an array
            JsonArray nodeLabelArr = jsonObject.getAsJsonArray("nodeLabelInfo");
            if (nodeLabelArr != null) {
              for (JsonElement nodeLabelElem : nodeLabelArr) {
                JsonObject nodeLabel = nodeLabelElem.getAsJsonObject();
                String labelName = nodeLabel.get("name").getAsString();
                boolean exclusivity = nodeLabel.get("exclusivity").getAsBoolean();
                Map<String, String> resourceMap = getResourceMapFromNodeLabel(nodeLabel);
                labelsMap.put(labelName, new NodeLabelEntity(labelName, exclusivity, resourceMap));
              }
            }
          }
        }


      }
      return labelsMap;
    } else {
      throw new CpxServerException("Failed to get Node Labels From RM", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * utility method to get resourceMap for node label
   *
   * @param nodeLabelInfo
   * @return
   */
  public Map<String, String> getResourceMapFromNodeLabel(JsonObject nodeLabelInfo) {
    // Returns null, not an empty map, unless
    // partitionInfo.resourceAvailable.resourceInformations.resourceInformation is present. It then
    // maps each resource name to its value as text. Callers store the result as is, so a label's
    // resource info may be null.
    Map<String, String> resourceMap = null;
    if (nodeLabelInfo != null && nodeLabelInfo.get("partitionInfo") != null) {
      JsonObject partitionInfo = nodeLabelInfo.getAsJsonObject("partitionInfo");
      if (partitionInfo.get("resourceAvailable") != null) {
        JsonObject resourceAvailable = partitionInfo.getAsJsonObject("resourceAvailable");
        if (resourceAvailable.get("resourceInformations") != null) {
          JsonObject resourceInfoObject = resourceAvailable.getAsJsonObject("resourceInformations");
          if (resourceInfoObject.get("resourceInformation") != null) {
            resourceMap = new HashMap<>();
            JsonArray resourceInfoArr = resourceInfoObject.getAsJsonArray("resourceInformation");
            for (JsonElement resourceElem : resourceInfoArr) {
              JsonObject resourceObject = resourceElem.getAsJsonObject();
              JsonElement resName = resourceObject.get("name");
              JsonElement resValue = resourceObject.get("value");
              if (resName != null && resValue != null) {
                resourceMap.put(resName.getAsString(), resValue.getAsString());
              }
            }
          }
        }
      }
    }
    return resourceMap;
  }

  /**
   * Hit the /label-mappings endpoint and obtain the labels to node mappings
   *
   * @return
   * @throws CpxServerException
   */
  public Map<String, NodeLabelEntity> getLabelMappingsFromRM() throws CpxServerException {

    // Returns label name to entity, with exclusivity, nodes and available resources. An empty body
    // or a JSON null labelsToNodes gives an empty map. entry and nodes may each be a single value
    // or an array and are normalised. A NullPointerException while reading one mapping ends the
    // loop and returns what was gathered so far. A failed status throws 500.
    LOGGER.info("Reached at getLabelMappingsFromRM");

    Map<String, NodeLabelEntity> nodeLabelMapping = new HashMap<>();
    ClientResponse labelMappingResponse = this.getResponse("GET", LABEL_MAPPING, null, null);
    if (labelMappingResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      String output = labelMappingResponse.getEntity(String.class);

      if (output == null || output.equals("")) {
        return nodeLabelMapping;
      }

      JsonObject jsonObject = new JsonParser().parse(output).getAsJsonObject();
      JsonElement labelToNodes = jsonObject.get("labelsToNodes");
      if (labelToNodes.isJsonNull()) {
        return nodeLabelMapping;
      }
      JsonElement entries = labelToNodes.getAsJsonObject().get("entry");

      JsonArray mappingInfoArray = null;
      // if only 1 entry is returned by the API as an object.
      if (entries.isJsonObject()) {
        mappingInfoArray = new JsonArray();
        mappingInfoArray.add(entries.getAsJsonObject());
      } else {
        // Case where entries is followed by json array.
        mappingInfoArray = entries.getAsJsonArray();
      }

      for (JsonElement mappingElement : mappingInfoArray) {
        NodeLabelEntity baseNodeLabelEntity = new NodeLabelEntity();
        JsonObject mappingObject = mappingElement.getAsJsonObject();
        try {
          // The name and exclusivity come from the entry's key object; the nodes and resources
          // come from its value object.
          String nodeLabelName = mappingObject.getAsJsonObject("key").get("name").getAsString();
          baseNodeLabelEntity.setName(nodeLabelName);
          boolean nodeLabelExclusivity = mappingObject.getAsJsonObject("key").get("exclusivity").getAsBoolean();
          baseNodeLabelEntity.setExclusivity(nodeLabelExclusivity);
          JsonElement nodesInfo = mappingObject.getAsJsonObject("value").get("nodes");
          // A single node comes as a plain string, several as an array.
          if (nodesInfo.isJsonPrimitive()) {
            baseNodeLabelEntity.addToNodes(nodesInfo.getAsString());
          } else {
            for (JsonElement node : nodesInfo.getAsJsonArray()) {
              baseNodeLabelEntity.addToNodes(node.getAsString());
            }
          }
          Map<String, String> resourceMap = getResourceMapFromNodeLabel(mappingObject.getAsJsonObject("value"));
          baseNodeLabelEntity.setResourceInfo(resourceMap);
          nodeLabelMapping.put(nodeLabelName, baseNodeLabelEntity);
        } catch (NullPointerException e) {
          return nodeLabelMapping;
        }
      }
      return nodeLabelMapping;

    } else {
      throw new CpxServerException("Failed to get Label Mapping from RM", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * To add node labels to the cluster
   *
   * @param requestBody
   * @throws CpxServerException
   */
  public void sendAddNodeLabelsRequest(String requestBody) throws CpxServerException {
    // The body is sent as given, with user.name taken from rmAdmin. A failure throws with the RM's
    // message and status, or with a 500 when the response has no body.
    LOGGER.info("Reached at sendAddNodeLabelsRequest");
    ClientResponse nodeLabelResponse = this.getResponse("POST", ADD_NODE_LABELS, requestBody, null);

    if (!nodeLabelResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      if (nodeLabelResponse.hasEntity()) {
        throw new CpxServerException(nodeLabelResponse.getEntity(String.class), nodeLabelResponse.getStatus());
      }
      throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * To delete node labels from the cluster
   *
   * @param labels
   * @throws CpxServerException
   */
  public void sendDeleteNodeLabelsRequest(List<String> labels) throws CpxServerException {
    LOGGER.info("Reached at sendDeleteNodeLabelsRequest");

    // Labels travel as repeated query parameters after ?user.name=..., with an empty POST body,
    // e.g. [a,b] adds "&labels=a&labels=b". An empty list sends no labels parameter.
    StringBuilder sb = new StringBuilder();
    for (String label : labels) {
      sb.append("&labels=").append(label);
    }

    ClientResponse deleteNodeResponse = this.getResponse("POST", REMOVE_NODE_LABELS, "", null, sb.toString());
    if (!deleteNodeResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      if (deleteNodeResponse.hasEntity()) {
        throw new CpxServerException(deleteNodeResponse.getEntity(String.class), deleteNodeResponse.getStatus());
      }
      throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * To get all the cluster nodes from the RM
   *
   * @throws CpxServerException
   */
  public Set<String> getNodesFromRM() throws CpxServerException {
    // Collects node ids from nodes.node. An empty body gives an empty set. A failed status throws
    // with the RM's message, or with a 500.
    LOGGER.info("Reached at getNodesFromRM");
    Set<String> nodesSet = new HashSet<>();

    ClientResponse nodesResponse = this.getResponse("GET", NODES, null, null);

    if (nodesResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      String output = nodesResponse.getEntity(String.class);
      if (output != null && !output.isEmpty()) {
        JsonObject jsonObject = new JsonParser().parse(output).getAsJsonObject();
        JsonArray nodesArray = jsonObject.getAsJsonObject("nodes").getAsJsonArray("node");
        for (JsonElement nodeElement : nodesArray) {
          String nodeId = nodeElement.getAsJsonObject().get("id").getAsString();
          nodesSet.add(nodeId);
        }
      }
      return nodesSet;
    } else {
      if (nodesResponse.hasEntity()) {
        throw new CpxServerException(nodesResponse.getEntity(String.class), nodesResponse.getStatus());
      }
      throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * To REST API to update labels of nodes
   *
   * @param requestBody
   * @throws CpxServerException
   */
  public void sendUpdateNodeLabelsRequest(String requestBody) throws CpxServerException {

    // POSTs the caller's body unchanged to replace-node-to-labels, with user.name from rmAdmin.
    // Failures throw the same way as in the other node-label calls.
    LOGGER.info("Reached at sendUpdateNodeLabelsRequest");
    ClientResponse nodeLabelResponse = this.getResponse("POST", REPLACE_NODE_LABEL, requestBody, null);
    if (!nodeLabelResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      if (nodeLabelResponse.hasEntity()) {
        throw new CpxServerException(nodeLabelResponse.getEntity(String.class), nodeLabelResponse.getStatus());
      }
      throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }
}
