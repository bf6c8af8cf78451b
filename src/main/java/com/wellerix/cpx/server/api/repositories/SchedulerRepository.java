/*
 * Serves the scheduler API for one cluster: it reads partitions, queues and global configs live
 * from YARN, applies changes, and records the resulting state as versions in the config service.
 * Each mutation runs validateApi first. It then calls syncCMStore, which checks the CM store
 * against the version YARN reported and writes the validated XML. Next it sends the change to
 * YARN, calling restoreCMStore if YARN refuses. Finally it refetches partitions and configs and
 * saves them as a new version when both reads succeed. The singleton needs init before its
 * cluster-bound methods, and init replaces the shared connectors and seeds the config service on
 * the first request.
 */
package com.wellerix.cpx.server.api.repositories;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.entities.ConfigVersionsEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.QueueConfigPropertiesEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerConfigPropertiesEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerPartitionEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerQueueEntity;
import com.wellerix.cpx.server.api.res.CMStoreConnector;
import com.wellerix.cpx.server.api.res.ConfigServiceConnector;
import com.wellerix.cpx.server.api.res.SchedulerProperty;
import com.wellerix.cpx.server.api.res.YarnRMConnector;
import com.wellerix.cpx.server.api.responses.ValidateResponse;
import com.wellerix.cpx.server.api.utils.CommonUtils;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.CsvUtil;
import com.wellerix.cpx.server.api.utils.LoggerUtils;
import com.wellerix.cpx.server.api.utils.RequestType;
import com.wellerix.cpx.server.api.utils.ResponseStatus;
import com.wellerix.cpx.server.api.utils.SchedulerQueueRequest;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * The unchecked suppression covers the raw Map that Gson builds from request bodies and the casts
 * of config-service results to typed lists inside this class.
 */
@SuppressWarnings("unchecked")
public class SchedulerRepository {

    /**
     * Set by init. Only its id is read here, as the key under which the config service keeps this
     * cluster's scheduler versions.
     */
    private ClusterEntity cluster;

    /**
     * All YARN traffic goes through this connector: partition and global-config reads, validation
     * calls, and the real mutation calls.
     */
    private YarnRMConnector rmConnector;

    /**
     * Version store. setupConfigService seeds it on the first request, saveNewVersion appends
     * after a successful mutation, and the fetch methods serve the version history endpoints.
     */
    private ConfigServiceConnector csConnector;

    /**
     * Reads and writes the capacity scheduler configuration held in the CM store, which
     * syncCMStore checks against YARN before each change.
     */
    private CMStoreConnector cmStoreConnector;

    /**
     * Shared repository whose revalidation flag is raised after modifyQueueProperties, addQueue,
     * deleteQueue and batchOperation succeed against YARN.
     */
    private PropertyConfigRepository propertyConfigRepository;

    private static final Logger LOGGER = Logger.getLogger(SchedulerRepository.class.getName());
    /**
     * The config set name and config name together address this cluster's stored scheduler
     * versions. The config name is also the single key of each version's data map, which
     * getSchedulerVersionData unpacks.
     */
    private static final String CONFIG_SERVICE_CONFIG_SET_NAME = "scheduler";
    private static final String CONFIG_SERVICE_CONFIG_NAME = "allSchedulerData";
    /**
     * Name of the entry in the CM store's items array whose value holds the capacity scheduler
     * XML. compareMutationApiVersions takes the first entry with this name.
     */
    private static final String RM_CAPACITY_SCHEDULER_CONFIGURATION = "resourcemanager_capacity_scheduler_configuration";
    /**
     * The first character must be a letter, digit or underscore, and later characters may also be
     * hyphens. So "team_a-1" passes, while "-team", "team.a" and "team a" fail. validateParams
     * applies it to queueName and to the last segment of queuePath.
     */
    private static final String QUEUE_NAME_REGEX_PATTERN = "^[a-zA-Z0-9_]+[a-zA-Z0-9_-]*$";
    /**
     * Logged by the methods that check ClusterRepository.isInitComplete. Those methods then return
     * null instead of a ResponseStatus.
     */
    private static final String CLUSTER_NOT_INIT = "Cluster env not initialized. Please check logs.";
    
    /**
     * Supplies the property definition lists. The names from readSchedulerConfigs decide which
     * global configs are requested from YARN, and both lists are also served by the two Info
     * methods.
     */
    private CsvUtil csvHelper = new CsvUtil();

    /**
     * volatile makes the fully constructed instance visible to threads that pass the
     * unsynchronized first null check in getInstance.
     */
    private static volatile SchedulerRepository instance;

    private SchedulerRepository() {
        // singleton; use getInstance()
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check under the class lock stops two racing threads from each creating one. The
     * returned object still needs init before any method that uses the connectors or cluster,
     * since those fields stay null until then.
     */
    public static SchedulerRepository getInstance() {
        if (instance == null) {
            synchronized (SchedulerRepository.class) {
                if (instance == null) {
                    instance = new SchedulerRepository();
                }
            }
        }
        return instance;
    }
    
    /**
     * Initializes class members
     * @param clusterEntity is for ClusterEntity object
     */
    public void init(ClusterEntity clusterEntity) {
        // Each call replaces the cluster and every connector on the shared singleton, so later
        // requests use whatever cluster was passed last. configServiceSetup must come last because
        // it reads the rmConnector, csConnector and cluster assigned just above.
        this.cluster = clusterEntity;
        this.rmConnector = new YarnRMConnector(clusterEntity);
        this.csConnector = new ConfigServiceConnector();
        this.cmStoreConnector = new CMStoreConnector(clusterEntity);
        this.propertyConfigRepository = PropertyConfigRepository.getInstance();
        configServiceSetup();        
    }

    /**
     * Fetches all scheduler information (in the form of a version) from Scheduler/Yarn and sends it over to the config service for storage
     */
    private void configServiceSetup() {
        /*
         * Executed only on the first request. This initialization happens only once.
         */
        if(CommonUtils.isFirstRequest()) {
            // Runs only while CommonUtils reports a first request. The flag is cleared only after
            // setupConfigService returns. If any step here throws CpxServerException, the flag
            // stays set and the next init call repeats the whole setup; the failure is only logged
            // and init itself does not fail.
            try {
                // Fetch partition information from YARN/Scheduler
                Map<String, SchedulerPartitionEntity> partitionsInfoMap  = 
                    rmConnector.fetchPartitionInfo();
                // A missing or empty partition map stops setup before anything is sent to the
                // config service.
                if(partitionsInfoMap == null || partitionsInfoMap.size() == 0) {
                    throw new CpxServerException("Not able to fetch partitions", 
                            Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()); 
                }
                final List<SchedulerPartitionEntity> schedulerPartitionsList = new ArrayList<>(partitionsInfoMap.values());
                // Wrapped under the key "partitions" so the first stored version has the same
                // shape as the map getAllSchedulerPartitions returns for later versions. The
                // double-brace form creates an anonymous HashMap subclass.
                Map<String, List<SchedulerPartitionEntity>> schedulerPartitions =
                        new HashMap<String, List<SchedulerPartitionEntity>>(){{
                            put("partitions", schedulerPartitionsList);
                        }};

                // Fetch config details from the global configs file
                List<SchedulerConfigPropertiesEntity> schedulerConfigsList = csvHelper.readSchedulerConfigs();
                // A null list means the definitions could not be read. Without names there is
                // nothing to ask YARN for, so setup stops here.
                if(schedulerConfigsList == null) {                
                    throw new CpxServerException("Not able to read global configs file", 
                            Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()); 
                }
                // Names are gathered into a set, so a name listed twice in the definitions becomes
                // a single entry in the request to YARN.
                Set<String> configsToRead = schedulerConfigsList.stream().map(
                        SchedulerConfigPropertiesEntity::getName).collect(Collectors.toSet());

                // Fetch global configs from Scheduler/Yarn
                Map<String, List<SchedulerProperty>> schedulerConfigs =
                        new HashMap<String, List<SchedulerProperty>>() {{
                            // A CpxServerException from fetchSchedulerGlobalConfigs leaves this
                            // anonymous-class initializer and reaches the surrounding catch, so no
                            // version is created.
                            put("configs", rmConnector.fetchSchedulerGlobalConfigs(configsToRead));
                        }};

                // Create version in the format to store in the config service
                // The stored version has the shape {"allSchedulerData": [{"partitions": [...]},
                // {"configs": [...]}]}, the same shape every mutation saves.
                Map<String, List<Object>> configData = prepareVersionData(CONFIG_SERVICE_CONFIG_NAME, 
                    schedulerPartitions, schedulerConfigs);
                
                // Send Create version API call to the config service while passing the config set name and configData
                csConnector.setupConfigService(cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME, CONFIG_SERVICE_CONFIG_NAME, configData);
                CommonUtils.setFirstRequest(false);               
            } catch(CpxServerException e) {
                LOGGER.error("Config Service Setup failed: " + e.getMessage());
            }
        }
    }

    /**
     * Get scheduler global configurations
     * @return Map of configs info or null if cluster env initializing
     */
    public Map<String, List<SchedulerProperty>> getSchedulerConfigs()  {

        // A null result has several causes: initialization is incomplete, the definition file is
        // unreadable, or the YARN fetch failed. The mutation methods treat null as a reason to
        // skip saving a version.
        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }

        // Fetch scheduler config names from the global configs file
        List<SchedulerConfigPropertiesEntity> schedulerConfigsList = csvHelper.readSchedulerConfigs();
        if(schedulerConfigsList == null) {
            LOGGER.error("Error occurred while fetching queue config properties file ");
            return null;
        }
        Set<String> configsToRead = schedulerConfigsList.stream().map(
            SchedulerConfigPropertiesEntity::getName).collect(Collectors.toSet());

        // Only failures from the YARN fetch are caught here; the list under "configs" is whatever
        // the connector returned for the requested names.
        try {
            return new HashMap<String, List<SchedulerProperty>>() {{
                put("configs", rmConnector.fetchSchedulerGlobalConfigs(configsToRead));
            }};
        } catch (CpxServerException e) {
            LOGGER.error("Failed to get Scheduler Configs. Error message : " + e.getMessage());
            return null;
        }
    }

    /**
     * Modify scheduler global configurations
     * @param requestBody contains configurations to be modified
     * @return 200 if configurations modified successfully or null if cluster env initializing
     */
    public Object modifySchedulerConfigs(String requestBody)  {
        // startTime feeds only the timing log written on the success path.
        Instant startTime = Instant.now();

        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }

        // Fetch global configs from input
        try {
            Map<String,String> configPropertiesMap = new HashMap<>();           
            // A body that does not parse as a JSON object ends in the generic catch at the bottom
            // with a 400 "Bad request: invalid body". So does a body without a configs array,
            // because iterating over the null array throws.
            JsonObject requestBodyObject = new JsonParser().parse(requestBody).getAsJsonObject();
            JsonArray configsArray = requestBodyObject.getAsJsonArray("configs");
            // The optional message is passed to saveNewVersion with the new version; when absent
            // it is the empty string.
            String message = "";
            if(requestBodyObject.get("message") != null) {
                message = requestBodyObject.get("message").getAsString();
            }

            // Entries lacking name or value are skipped, and a repeated name keeps its last value.
            // Example: [{name:a,value:1},{name:a,value:2},{name:b}] yields {a=2}.
            for(JsonElement configsElem: configsArray) {
                JsonObject configsObject = configsElem.getAsJsonObject();
                if(configsObject.get("name") != null && configsObject.get("value") != null) {
                    String propName = configsObject.get("name").getAsString();
                    String propValue = configsObject.get("value").getAsString();
                    configPropertiesMap.put(propName, propValue);
                }
            }

            // Thrown as a plain Exception rather than CpxServerException, so it lands in the final
            // catch and becomes the same 400 as an unparsable body.
            if(configPropertiesMap.size() == 0) {
                throw new Exception("No scheduler configs specified for modification");
            }

            //Validate and get version ID
            Object validateApiResponse = null;
            // -1 is a placeholder. Every path that reaches the later steps has replaced it with
            // the id from the ValidateResponse.
            long newVersionId = -1;
            try {
                validateApiResponse  = validateApi(RequestType.PUT_SCHEDULER_CONFIGS.type, 
                    null, null, configPropertiesMap, null);
                // validateApi reports a non-200 answer from YARN as a ResponseStatus instead of
                // throwing. Converting it to an exception here sends both kinds of failure to the
                // single 400 reply below.
                if(validateApiResponse instanceof ResponseStatus) {
                    throw new CpxServerException("Validation failed for modify global configs operation.", 
                        Response.Status.BAD_REQUEST.getStatusCode());
                } 
                newVersionId = ((ValidateResponse) validateApiResponse).getNewVersionId();
            } catch (CpxServerException e) {
                String errorMessage = "Validation failed for modify global configs operation. Error message: " 
                    + e.getMessage();
                LOGGER.error(errorMessage);
                return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), errorMessage);
            }
            // Added only after validation, so YARN validates just the requested configs while the
            // real change also carries the new version id.
            configPropertiesMap.put("newVersionId", String.valueOf(newVersionId));

            // Sync with CM Store
            String previousConfigXml;
            try {
                // previousConfigXml is the capacity scheduler XML the CM store held before the
                // validated XML replaced it. It is kept for the rollback just below.
                previousConfigXml = syncCMStore((ValidateResponse) validateApiResponse);
            } catch (CpxServerException e) {
                String errorMessage = "Failed to sync with CM Store for modify scheduler configs operation. Error message: " 
                    + e.getMessage();
                LOGGER.error(errorMessage);
                return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
                    "Modify scheduler configs operation failed." + e.getMessage());
            }            
            
            // Send modify global configurations API call to scheduler/yarn
            try {
                // On refusal the CM store is restored first, and then the original exception is
                // rethrown to the outer catch. The caller therefore receives YARN's error code and
                // message.
                rmConnector.changeSchedulerGlobalConfigs(configPropertiesMap);
            } catch (CpxServerException e) {
                restoreCMStore(previousConfigXml);
                throw e;
            }

            // Fetch all configurations from server
            Map<String, List<SchedulerPartitionEntity>> partitionInfo = getAllSchedulerPartitions();
            Map<String, List<SchedulerProperty>> schedulerConfigs = getSchedulerConfigs();
            
            //prepare version data and save it to the config service
            if(partitionInfo!=null && schedulerConfigs!=null) {
                Map<String, List<Object>> configData = prepareVersionData(CONFIG_SERVICE_CONFIG_NAME, 
                                                                    partitionInfo, schedulerConfigs);
                csConnector.saveNewVersion(cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME, CONFIG_SERVICE_CONFIG_NAME, configData, message);
            }

            LOGGER.info(LoggerUtils.getTimeLogStatementForOperation("MODIFY SCHEDULER CONFIGS", startTime, null));
            return new ResponseStatus(Response.Status.OK.getStatusCode(), "Successfully modified scheduler configs.");
        } catch(CpxServerException cpxe) {
            LOGGER.error("Modify scheduler configs operation failed.");
            LOGGER.error("Error message: " + cpxe.getMessage());
            return new ResponseStatus(cpxe.getErrorCode(), cpxe.getMessage());
        } catch (Exception e) {
            LOGGER.error("Modify scheduler configs operation failed.");
            LOGGER.error("Error message: " + e.getMessage());      
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Bad request: invalid body");
        }
    }

    /**
     * Get all scheduler partitions
     * @return Map of partitions list
     */
    public Map<String, List<SchedulerPartitionEntity>> getAllSchedulerPartitions() {
        // Returns null when initialization is incomplete, when the fetch fails, or when there are
        // no partitions. Otherwise it returns the partition values wrapped under "partitions", the
        // map the mutation methods store in each version.
        Instant startTime = Instant.now();

        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }

        // Fetch partition info from scheduler/yarn
        Map<String, SchedulerPartitionEntity> partitionsInfoMap = null;
        try {
            partitionsInfoMap  = rmConnector.fetchPartitionInfo();          
        } catch (CpxServerException e) {
            String errorMessage = "Failed to fetch partition info. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return null;
        }
        
        // An empty map is treated like a failure, so callers cannot tell "no partitions" apart
        // from a fetch error.
        if(partitionsInfoMap == null || partitionsInfoMap.size() == 0) {
            return null;
        }

        final List<SchedulerPartitionEntity> schedulerPartitionsList = new ArrayList<>(partitionsInfoMap.values());
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation("GET ALL SCHEDULER PARTITIONS", startTime, null));
        return new HashMap<String, List<SchedulerPartitionEntity>>(){{
                    put("partitions", schedulerPartitionsList);
                }};
    }

    /**
     * Get all scheduler queues for a partition
     * @param partitionName is for partition name
     * @return Map of queues list
     */
    public Map<String, List<SchedulerQueueEntity>> getAllSchedulerQueues(String partitionName) {
        // Looks the partition up by exact name in a fresh fetch from YARN. A fetch failure, no
        // partitions, an unknown partition name and a partition without queues all return null.
        Instant startTime = Instant.now();

        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }

        // Fetch partition+queue info from scheduler/yarn
        Map<String, SchedulerPartitionEntity> partitionInfoMap = null;
        try {
            partitionInfoMap = rmConnector.fetchPartitionInfo();
        } catch (CpxServerException e) {
            String errorMessage = "Failed to fetch partition info. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return null;
        }
        
        // Fetch queues for input partition
        if(partitionInfoMap == null || partitionInfoMap.size() == 0) {
           return null;
        } else if (partitionInfoMap.containsKey(partitionName)) {
            // getSchedulerQueue looks queues up in this same map by queue path.
            Map<String, SchedulerQueueEntity> queueInfoMap = partitionInfoMap.get(partitionName).getQueues();
            if(queueInfoMap==null || queueInfoMap.size()==0) {
                return null;
            } 
            final List<SchedulerQueueEntity> schedulerQueues = new ArrayList<>(queueInfoMap.values());
            LOGGER.info(LoggerUtils.getTimeLogStatementForOperation("GET ALL SCHEDULER QUEUES", startTime, null));
            return new HashMap<String, List<SchedulerQueueEntity>>(){{
                put("queues", schedulerQueues);
            }};     
        } else {
            return null;
        }
    }

    /**
     * Get specific scheduler queue
     * @param partitionName is for partition name
     * @param queuePath is for queue path
     * @return specific queue details
     */
    public SchedulerQueueEntity getSchedulerQueue(String partitionName, String queuePath) {
        // Uses the same fetch and partition lookup as getAllSchedulerQueues, then an exact-key
        // lookup of queuePath. Example: with partition "p1" holding queues keyed "root" and
        // "root.a", queuePath "root.a" returns that entity, and "a" returns null because no prefix
        // is added.
        Instant startTime = Instant.now();

        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }

        // Fetch queue details from schedulerQueue info
        Map<String, SchedulerPartitionEntity> partitionInfoMap = null;
        try {
            partitionInfoMap = rmConnector.fetchPartitionInfo();
        } catch (CpxServerException e) {
            String errorMessage = "Failed to fetch partition info. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return null;
        }

        // Fetch queues details from schedulerQueue info
        if(partitionInfoMap == null || partitionInfoMap.size() == 0) {
           return null;
        } else if (partitionInfoMap.containsKey(partitionName)) {
            Map<String, SchedulerQueueEntity> queueInfoMap = partitionInfoMap.get(partitionName).getQueues();
            if(queueInfoMap==null || queueInfoMap.size()==0) {
                return null;
            } 
            else if (queueInfoMap.containsKey(queuePath)){
                LOGGER.info(LoggerUtils.getTimeLogStatementForOperation("GET SCHEDULER QUEUE", startTime, null));
                return queueInfoMap.get(queuePath);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Get current state of the system.
     * @return Map of partitions list & global config
     */   
    public Object getSystemState() {
        // Builds a live snapshot straight from YARN rather than reading a stored version. Each
        // partition is reduced to its name and queue list, and the result is a plain map with
        // "partitions" and "configs". Every failure, including incomplete initialization, yields
        // null rather than a ResponseStatus.
        Instant startTime = Instant.now();

        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }
         
         // Fetch partition+queue info from scheduler/yarn
        try {
            LOGGER.info("Fetching scheduler partitions");
            Map<String, SchedulerPartitionEntity> partitionsInfoMap  = rmConnector.fetchPartitionInfo();
            if(partitionsInfoMap == null || partitionsInfoMap.size() == 0) {
                throw new CpxServerException("Not able to fetch partitions", 
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()); 
            }
            List<SchedulerPartitionEntity> schedulerPartitionsList = new ArrayList<>(partitionsInfoMap.values());

            // Fetch global configuration details from the global configs file
            LOGGER.info("Fetching scheduler configs");
            List<SchedulerConfigPropertiesEntity> schedulerConfigsList = csvHelper.readSchedulerConfigs();
            if(schedulerConfigsList == null) {
                throw new CpxServerException("Not able to read global configs file", 
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()); 
            }
            final Set<String> configsToRead = schedulerConfigsList.stream().map(
                SchedulerConfigPropertiesEntity::getName).collect(Collectors.toSet());
            // Unlike getSchedulerConfigs, a failure of this fetch aborts the whole snapshot
            // instead of returning a partial result.
            final List<SchedulerProperty> schedulerPropertyList = 
                rmConnector.fetchSchedulerGlobalConfigs(configsToRead);

            // Create output format
            LinkedHashMap<String, Object> schedulerPartitionInfoMap = null;
            final List<Object> schedulerPartitionInfoList = new ArrayList<>();
            for(SchedulerPartitionEntity schedulerPartitionEntity: schedulerPartitionsList) {
                // A LinkedHashMap keeps "name" ahead of "queues" in iteration order, so
                // serializers that follow map order write the name first.
                schedulerPartitionInfoMap = new LinkedHashMap<String, Object>();
                schedulerPartitionInfoMap.put("name", schedulerPartitionEntity.getName());
                schedulerPartitionInfoMap.put("queues", schedulerPartitionEntity.getQueuesList());   
                schedulerPartitionInfoList.add(schedulerPartitionInfoMap);
            }

            // Create output and return it
            Map<String, Object> stateResp = new HashMap<String, Object> ();
            stateResp.put("partitions", schedulerPartitionInfoList);
            stateResp.put("configs", schedulerPropertyList);
            LOGGER.info(LoggerUtils.getTimeLogStatementForOperation("GET SYSTEM STATE", startTime, null));
            return stateResp;

        } catch(CpxServerException e) {
            LOGGER.error("Get system state operation failed!");
            LOGGER.error("Error message: " + e.getMessage());
            return null;
        }
    }

    /**
     * Modify queue properties
     * @param partitionName is for partition name
     * @param queuePath is for queue path
     * @param requestBody json with properties details
     * @return 200 success code in case of success
     */
    public Object modifyQueueProperties(String partitionName, String queuePath, String requestBody) {
        Instant startTime = Instant.now();
        JsonObject requestBodyObject;

        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }

        try {
            // Only the JSON parse is guarded here. The body must be a JSON object, and any parse
            // or shape error becomes a 400 "invalid body".
            requestBodyObject = new JsonParser().parse(requestBody).getAsJsonObject();
        } catch (Exception e) {
            LOGGER.error("Modify queue properties operation failed.");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Bad request: invalid body");
        }

        // properties is required. siblingCapacities and message are optional, and the message
        // defaults to the empty string for the saved version.
        if(requestBodyObject.get("properties") == null) {
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Bad request: properties not defined");
        }
        String message = "";
        if(requestBodyObject.get("message") != null) {
            message = requestBodyObject.get("message").getAsString();
        }

        // Convert gson JsonElement to List<SchedulerProperty>
        JsonElement propertiesElement = requestBodyObject.get("properties");
        // The TypeToken keeps the generic element type at runtime, so Gson builds
        // SchedulerProperty objects rather than generic maps.
        Type listType = new TypeToken<List<SchedulerProperty>>() {}.getType();
        List<SchedulerProperty> propertiesToBeModified = new Gson().fromJson(propertiesElement, listType);


        // Convert gson JsonElement to List<Map<String, String>>        
        List<Map<String, String>> siblingCapacities = null;
        Type listMapType = new TypeToken<List<Map<String,String>>>() {}.getType();
        // siblingCapacities stays null when absent. It is passed unchanged to both the validation
        // call and the real change.
        if (requestBodyObject.get("siblingCapacities") != null) {
            siblingCapacities = new Gson().fromJson(requestBodyObject.get("siblingCapacities"), listMapType);
        }

        // Validate and get version ID
        Object validateApiResponse = null;
        long newVersionId = -1;
        try {
            // The validation call takes a flat name-to-value map, so the property list is
            // converted here, and a repeated name keeps its last value. The real change sends the
            // original list.
            Map<String, String> newQueueProperties = new HashMap<>();
            for(SchedulerProperty schedulerProperty: propertiesToBeModified) {
                newQueueProperties.put(schedulerProperty.getName(), (String) schedulerProperty.getValue());
            }
            validateApiResponse = validateApi(RequestType.PUT.type, partitionName, queuePath, 
                newQueueProperties, siblingCapacities);
            if(validateApiResponse instanceof ResponseStatus) {
                throw new CpxServerException("Validation failed for queue operation.", 
                    Response.Status.BAD_REQUEST.getStatusCode());
            } 
            newVersionId = ((ValidateResponse) validateApiResponse).getNewVersionId();            
        } catch (CpxServerException e) {
            String errorMessage = "Validation failed for modify queue operation. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), errorMessage);
        }

        // Sync with CM Store
        String previousConfigXml;
        try {
            previousConfigXml = syncCMStore((ValidateResponse) validateApiResponse);
        } catch (CpxServerException e) {
            String errorMessage = "Failed to sync with CM Store for modify queue operation. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Modify queue operation failed." + e.getMessage());
        }
        // A CpxServerException from the YARN call, rethrown after the rollback, is answered here
        // with its own error code and message.
        try {
            // Send modify queue API call to scheduler/yarn
            try {
                rmConnector.changeQueueProperties(partitionName, queuePath, propertiesToBeModified, 
                        siblingCapacities, String.valueOf(newVersionId));
            } catch (CpxServerException e) {
                restoreCMStore(previousConfigXml);
                throw e;
            }
            
            //SUCCESS case Operation is successfully completed
            // Fetch all configurations from server
            Map<String, List<SchedulerPartitionEntity>> schedulerPartitionEntities = getAllSchedulerPartitions();
            Map<String, List<SchedulerProperty>> schedulerConfigs = getSchedulerConfigs();

            //prepare version data and save it to the config service
            if(schedulerPartitionEntities!=null && schedulerConfigs!=null) {
                Map<String, List<Object>> configData = prepareVersionData(CONFIG_SERVICE_CONFIG_NAME,
                                                            schedulerPartitionEntities, schedulerConfigs );
                //saving new version data to the config service
                csConnector.saveNewVersion(cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME, CONFIG_SERVICE_CONFIG_NAME, configData, message);
            }
            // Set only after YARN accepted the change, whether or not a version could be saved.
            propertyConfigRepository.setRevalidationRequired(true);
            return new ResponseStatus(Response.Status.OK.getStatusCode(), "Request completed successfully.");
        } catch(CpxServerException e) {
            LOGGER.error("Modify queue properties operation failed.");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Add queue
     * @param partitionName is for partition name
     * @param queuePath is for queue path
     * @param requestBody json with  properties details
     * @return 201 success code in case of success
     */
    public Object addQueue(String partitionName, String queuePath, String requestBody) {

        // Gson reads the body as a raw HashMap, so JSON numbers arrive as Double and nested arrays
        // as lists of maps. siblingCapacities and message are removed before validation, so
        // neither validateApi nor sendAddQueueRequest receives them among the queue fields.
        Instant startTime = Instant.now();
        Map requestMap;

        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }
   
        try {
            // A body that parses to null is rejected by validateParams. Any exception from parsing
            // or validation becomes a 400 carrying the exception's message.
            requestMap = new Gson().fromJson(requestBody, HashMap.class);
            validateParams(requestMap);
        } catch (Exception e) {
            LOGGER.error("Add queue operation failed.");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage());
        }
        List<Map<String,String>> siblingQueuesProps = null;

        if(requestMap.containsKey("siblingCapacities")) {
            // The unchecked cast assumes a JSON array of objects, which Gson delivers as a list of
            // maps.
            siblingQueuesProps = (List<Map<String,String>>) requestMap.get("siblingCapacities");
            requestMap.remove("siblingCapacities");
        }  

        String message = "";
        if(requestMap.containsKey("message")) {
            // toString is used because Gson may give a non-string value; a numeric message such as
            // 5 arrives as "5.0".
            message = requestMap.get("message").toString();
            requestMap.remove("message");
        }

        // Validate and get version ID
        Object validateApiResponse = null;
        long newVersionId = -1;
        try {
            validateApiResponse = validateApi(RequestType.POST.type, partitionName, queuePath, requestMap, siblingQueuesProps);
            if(validateApiResponse instanceof ResponseStatus) {
                throw new CpxServerException("Validation failed for queue operation.", 
                    Response.Status.BAD_REQUEST.getStatusCode());
            }
            newVersionId = ((ValidateResponse) validateApiResponse).getNewVersionId();
            
        } catch (CpxServerException e) {
            String errorMessage = "Validation failed for Add queue operation. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), errorMessage);
        }        

        // Sync with CM Store
        String previousConfigXml;
        try {
            previousConfigXml = syncCMStore((ValidateResponse) validateApiResponse);
        } catch (CpxServerException e) {
            String errorMessage = "Failed to sync with CM Store for Add queue operation. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Add queue operation failed." + e.getMessage());
        }

        // The version id is added after validation and the CM store sync, so YARN sees it only on
        // the real add request.
        requestMap.put("newVersionId", String.valueOf(newVersionId));
        
        try {
            // Send add queue API call to scheduler/yarn
            try {
                rmConnector.sendAddQueueRequest(partitionName, queuePath, requestMap, siblingQueuesProps);
            } catch (CpxServerException e) {
                restoreCMStore(previousConfigXml);
                throw e;
            }

            //SUCCESS case Operation is successfully completed
            // Fetch all configurations from server
            Map<String, List<SchedulerPartitionEntity>> schedulerPartitionEntities = getAllSchedulerPartitions();
            Map<String, List<SchedulerProperty>> schedulerConfigs = getSchedulerConfigs();

            //prepare version data and save it to the config service
            if(schedulerPartitionEntities!=null && schedulerConfigs!=null) {
                Map<String, List<Object>> configData = prepareVersionData(CONFIG_SERVICE_CONFIG_NAME,
                                                            schedulerPartitionEntities, schedulerConfigs);
                //saving new version data to the config service
                csConnector.saveNewVersion(cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME, CONFIG_SERVICE_CONFIG_NAME, configData, message);
            }
            propertyConfigRepository.setRevalidationRequired(true);
            return new ResponseStatus(Response.Status.CREATED.getStatusCode(), "Added a new queue successfully.");
        } catch(CpxServerException e) {
            // Any CpxServerException here is answered with a fixed 500 and message rather than the
            // exception's own code, unlike modifyQueueProperties and deleteQueue. The detail
            // appears only in the log.
            LOGGER.error("Add queue operation failed.");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
                "Failed to update YARN configuration.");
        }
    }

    /**
     * Checks the add-queue body. queueName, when present, must be non-empty and match
     * QUEUE_NAME_REGEX_PATTERN. queuePath is required, must not end with a dot, and its last
     * dot-separated segment must match the same pattern. Example: "root.eng.team_a" checks
     * "team_a" and passes, while "root.eng." fails on the trailing dot. Every failure is a
     * CpxServerException with 400.
     */
    @VisibleForTesting
    public void validateParams(Map<String, String> requestMap) 
        throws CpxServerException {
        if(requestMap == null) {
            throw new CpxServerException("Bad request: invalid body", 
                Response.Status.BAD_REQUEST.getStatusCode());            
        }
        if(requestMap.containsKey("queueName")) {
            // validate queue name as a regex. Only alphanumeric along with '_' and '-' are allowed
            if(requestMap.get("queueName") == null || requestMap.get("queueName").equals("") || 
                !Pattern.matches(QUEUE_NAME_REGEX_PATTERN, requestMap.get("queueName"))) {
                throw new CpxServerException("Bad request: queueName is invalid", 
                    Response.Status.BAD_REQUEST.getStatusCode());
            }
        } 
        // lastIndexOf returns -1 for a path with no dot, so the substring starts at 0 and the
        // whole path must match; "root" passes.
        if(requestMap.containsKey("queuePath")) {
            String queuepath = requestMap.get("queuePath");    
            // validate queue path
            if(queuepath == null || queuepath.equals("") || queuepath.endsWith(".") || 
                !Pattern.matches(QUEUE_NAME_REGEX_PATTERN, queuepath.substring(queuepath.lastIndexOf(".")+1))) {
                throw new CpxServerException("Bad request: queuePath is invalid", 
                    Response.Status.BAD_REQUEST.getStatusCode());                 
            }
        } else {
            throw new CpxServerException("Bad request: queuePath should be provided", 
                Response.Status.BAD_REQUEST.getStatusCode());
        }     
    }

    /**
     * Delete queue 
     * @param partitionName is for partition name
     * @param queuePath is for queue path
     * @param requestBody json with siblingCapacities and message details
     * @param message is the version message, overridden by the body's message if present
     * @return 202 success code on success
     */
    public Object deleteQueue(String partitionName, String queuePath, String requestBody, String message) {
        // Unlike the other mutations, validation runs before the body is read, and it is sent
        // without properties or siblings. The body's siblingCapacities reach only the real delete
        // request.
        Instant startTime = Instant.now();
        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }
   
        // Validate and get version ID
        Object validateApiResponseObject = null;
        try {
            validateApiResponseObject = validateApi(RequestType.DELETE.type, partitionName, queuePath, null, null);
            if(validateApiResponseObject instanceof ResponseStatus) {
                throw new CpxServerException("Validation failed for queue operation.", 
                    Response.Status.BAD_REQUEST.getStatusCode());
            }
        } catch (CpxServerException e) {
            String errorMessage = "Validation failed for Delete queue operation. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), errorMessage);
        }
        
        List<Map<String,String>> siblingQueuesProps = null;
        Map requestMap;

        // An empty or whitespace-only body is allowed: siblings stay null and the message argument
        // is kept.
        if(requestBody.trim().length()>0) {
            try {
                requestMap = new Gson().fromJson(requestBody, HashMap.class);
                // Gson yields null for a body such as the literal null, which is answered with 400
                // rather than treated as an empty request.
                if(requestMap == null) {
                    return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Bad request: invalid body");            
                }
            } catch (Exception e) {
                LOGGER.error("Delete queue operation failed.");
                LOGGER.error("Error message: " + e.getMessage());
                return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Bad request: invalid body");
            }       

            if(requestMap.containsKey("siblingCapacities")) {
                siblingQueuesProps = (List<Map<String,String>>) requestMap.get("siblingCapacities");
                
            }
            if(requestMap.containsKey("message")) {
                // The body's message replaces the argument. toString is used because Gson may
                // deliver a non-string value.
                message = requestMap.get("message").toString();
            }            
        }
        
        // Every ResponseStatus result has already left the method above, so only a
        // ValidateResponse reaches this cast.
        ValidateResponse validateResponse = (ValidateResponse) validateApiResponseObject;
        // Sync with CM Store
        String previousConfigXml;
        try {
            previousConfigXml = syncCMStore(validateResponse);
        } catch (CpxServerException e) {
            String errorMessage = "Failed to sync with CM Store for delete queue operation. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Delete queue operation failed." + e.getMessage());
        }

        try {
            // Send delete Queue API call to scheduler/yarn
            try {
                rmConnector.sendDeleteQueueRequest(partitionName, queuePath, String.valueOf(validateResponse.getNewVersionId()), siblingQueuesProps);
            } catch (CpxServerException e) {
                restoreCMStore(previousConfigXml);
                throw e;
            }

            // SUCCESS case Operation is successfully completed
            // Fetch all configurations from server
            Map<String, List<SchedulerPartitionEntity>> schedulerPartitionEntities = getAllSchedulerPartitions();
            Map<String, List<SchedulerProperty>> schedulerConfigs = getSchedulerConfigs();

            // prepare version data and save it to the config service
            if(schedulerPartitionEntities!=null && schedulerConfigs!=null) {
                Map<String, List<Object>> configData = prepareVersionData(CONFIG_SERVICE_CONFIG_NAME,
                                                            schedulerPartitionEntities, schedulerConfigs);
                csConnector.saveNewVersion(cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME, CONFIG_SERVICE_CONFIG_NAME, configData, message);
            }
            propertyConfigRepository.setRevalidationRequired(true);
            return new ResponseStatus(Response.Status.ACCEPTED.getStatusCode(), "Queue deleted successfully.");
        } catch(CpxServerException e) {
            LOGGER.error("Delete queue operation failed.");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Get Scheduler History based on versionID
     * @param versionId is for version id
     * @return scheduler version
     */    
    public Object getSchedulerVersion(int versionId) {
        // Fetches the whole version list and searches it in memory for the id. There is no
        // initialization check, so it depends on init having set cluster and csConnector. A
        // config-service failure is returned with its own code.
        Instant startTime = Instant.now();

        List<ConfigVersionsEntity> schedulerVersions;
        try {
            Map<String, Object> schedulerVersionsMap = 
                csConnector.fetchConfigVersions(cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME, CONFIG_SERVICE_CONFIG_NAME);
            // The unchecked cast assumes the connector returns ConfigVersionsEntity objects under
            // "versions".
            schedulerVersions = (List<ConfigVersionsEntity>) schedulerVersionsMap.get("versions");                                            
        } catch (CpxServerException e) {
            LOGGER.error("Get scheduler version operation failed.");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }

        // Compares each version's id with versionId. When nothing matches, the reply is 404.
        ConfigVersionsEntity schedulerVersion = schedulerVersions.stream().
        filter(v -> v.getId() == versionId).findAny().orElse(null);
        if(schedulerVersion == null) {
            return new ResponseStatus(Response.Status.NOT_FOUND.getStatusCode(), "Scheduler Version not found");
        }

        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation("GET SCHEDULER VERSION(SINGLE)", startTime, new HashMap<String, String>() {{
            put("versionId", String.valueOf(versionId));
        }}));
        return schedulerVersion;
    }

    /**
     * Get all Scheduler versions
     * @return list of scheduler versions
     */    
    public Object getSchedulerVersions(final Integer limit, final Integer offset) {
        // Paging needs both limit and offset, or neither. Both present and non-negative pages
        // through the connector, either one alone is a 400, and neither returns the full list.
        // Zero passes the check and only negatives are refused: limit=10, offset=0 is accepted,
        // while limit=-1 is rejected.
        Instant startTime = Instant.now();

        Object schedulerVersions;
        try {
            if(limit!=null && offset!=null) {
                if(limit < 0 || offset < 0) {
                    LOGGER.error("Limit & offset should be greater than 0.");
                    return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Limit & offset should be greater than 0.");
                }
                schedulerVersions = csConnector.fetchConfigVersionsPaged(limit, offset, cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME, CONFIG_SERVICE_CONFIG_NAME);
            } else if((limit!=null || offset!= null)) {
                LOGGER.error("Pass both offset and limit query params");
                return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Pass both offset and limit query params.");
            } else {
                schedulerVersions = csConnector.fetchConfigVersions(cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME, CONFIG_SERVICE_CONFIG_NAME);
            }
        } catch (CpxServerException e) {
            LOGGER.error("Get scheduler versions operation failed.");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }
        // String.valueOf of a null Integer gives "null", so an unpaged request logs limit and
        // offset as "null".
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation("GET SCHEDULER VERSIONS(RANGE)", startTime, new HashMap<String, String>() {{
            put("offset", String.valueOf(offset));
            put("limit", String.valueOf(limit));
        }}));
        return schedulerVersions;
    }

    /**
     * Get Scheduler version data
     * @param versionId is for version id
     * @return versionData for 200 success code
     */    
    public Object getSchedulerVersionData(int versionId) {
        // Flattens a stored version back into one map. Each version stores a list of single-key
        // maps under CONFIG_SERVICE_CONFIG_NAME, and merging them in order turns [{partitions: P},
        // {configs: C}] into {partitions: P, configs: C}. A repeated key would keep the later
        // value. A null version gives 404.
        Instant startTime = Instant.now();

        ConfigVersionsEntity schedulerVersion;
        try {
            schedulerVersion = csConnector.fetchConfigVersion(versionId, cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME, CONFIG_SERVICE_CONFIG_NAME);
        } catch (CpxServerException e) {
            LOGGER.error("Get scheduler version data operation failed.");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }

        if( schedulerVersion!=null) {

            Map<String, Object> configDataOutput = new LinkedHashMap<>();
            // The casts assume the stored data keeps the list-of-maps shape that
            // prepareVersionData produced.
            List<Object> dataList = (List<Object>) schedulerVersion.getVersionData().get(CONFIG_SERVICE_CONFIG_NAME);
            for(Object data: dataList) {
                configDataOutput.putAll((Map<? extends String, ? extends Object>) data);
            }

            LOGGER.info(LoggerUtils.getTimeLogStatementForOperation("FETCH VERSION", startTime, new HashMap<String, String>() {{
                    put("versionId", String.valueOf(versionId));
            }}));
            return configDataOutput;

        } else {
            return new ResponseStatus(Response.Status.NOT_FOUND.getStatusCode(), Response.Status.NOT_FOUND.getReasonPhrase());
        }
    }

    /**
     * Fetch all queue config properties
     * @return List of queue config properties
     */
    public Map<String, List<QueueConfigPropertiesEntity>> getQueueConfigsInfo() {
        // Needs no cluster or connector, only the definition file. Null means the file could not
        // be read.
        List<QueueConfigPropertiesEntity> queuePropertiesList = csvHelper.readQueueConfigs();
        if(queuePropertiesList == null) {
            return null;
        }
        return new HashMap<String, List<QueueConfigPropertiesEntity>>() {{          
            put("queueConfigProperties", queuePropertiesList);
        }};
    }

    /**
     * Fetch all scheduler config properties
     * @return List of scheduler config properties
     */
    public Map<String, List<SchedulerConfigPropertiesEntity>> getSchedulerConfigsInfo() {
        // Serves the definitions whose names drive the global-config fetches, under
        // "schedulerConfigsInfo". Null means the file could not be read.
        List<SchedulerConfigPropertiesEntity> schedulerPropertiesList = csvHelper.readSchedulerConfigs();
        if(schedulerPropertiesList == null) {
            return null;
        }
        return new HashMap<String, List<SchedulerConfigPropertiesEntity>>() {{          
            put("schedulerConfigsInfo", schedulerPropertiesList);
        }};
    }

    /**
     * Prepare version data obj
     * @param configName is for config name
     * @param versionDataList are for version data
     * @return Map of version data
     */
    private Map<String, List<Object>> prepareVersionData(String configName, Object... versionDataList) {
        // Wraps the varargs in a mutable ArrayList in argument order under configName. The order
        // decides which map getSchedulerVersionData merges last; callers pass partitions before
        // configs.
        Map<String, List<Object>> versionDataMap = new LinkedHashMap<>();
        List<Object> dataList = new ArrayList<>(Arrays.asList(versionDataList));
        versionDataMap.put(configName, dataList);
        return versionDataMap;
    }

    /**
     * Batch operation
     * @param requestBody json with  properties details
     * @return 200 success code in case of success
     */
    public Object batchOperation(String requestBody) {
        // Combines queue property changes across partitions with global config changes into one
        // validation, one CM store sync, one YARN call and at most one saved version. Either
        // queueProperties or configs may be absent, but not both.
        Instant startTime = Instant.now();
        JsonObject requestBodyObject;

        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }

        try {
            requestBodyObject = new JsonParser().parse(requestBody).getAsJsonObject();
        } catch (Exception e) {
            LOGGER.error("Batch operation failed.");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Bad request: invalid body");
        }

        if(requestBodyObject.get("queueProperties") == null 
            && requestBodyObject.get("configs") == null) {
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Bad request: Specify at least one of queue properties or scheduler configs");
        }
        String message = "";
        if(requestBodyObject.get("message") != null) {
            message = requestBodyObject.get("message").getAsString();
        }
        
        // Convert gson JsonElement to List<SchedulerQueueRequest>
        List<SchedulerQueueRequest> schedulerQueueRequests = new ArrayList<>();
        JsonArray queueArray = requestBodyObject.getAsJsonArray("queueProperties");
        if(queueArray!=null) {
            for(JsonElement queueElement: queueArray) {
                // Each queue entry needs partitionName and queuePath. The first entry missing
                // either rejects the whole batch before anything is validated.
                if(queueElement.getAsJsonObject().get("partitionName") == null || queueElement.getAsJsonObject().get("queuePath") == null) {
                    return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Bad request: queueProperties entry without partitionName or queuePath");
                }
                String partitionName = queueElement.getAsJsonObject().get("partitionName").getAsString();
                String queuePath = queueElement.getAsJsonObject().get("queuePath").getAsString();
                // properties is not checked here. When it is absent, Gson returns null for that
                // entry's property list.
                JsonElement propertiesElement = queueElement.getAsJsonObject().get("properties");
                Type listType = new TypeToken<List<SchedulerProperty>>() {}.getType();
                List<SchedulerProperty> propertiesToBeModified = new Gson().fromJson(propertiesElement, listType);
                List<Map<String, String>> siblingCapacities = null;
                Type listMapType = new TypeToken<List<Map<String, String>>>() {}.getType();
                if (queueElement.getAsJsonObject().get("siblingCapacities") != null) {
                    siblingCapacities = new Gson().fromJson(queueElement.getAsJsonObject().get("siblingCapacities"), listMapType);
                }
                SchedulerQueueRequest schedulerQueueRequest = new SchedulerQueueRequest(partitionName, queuePath, propertiesToBeModified, siblingCapacities);
                schedulerQueueRequests.add(schedulerQueueRequest);
            }
        }

        // Convert gson JsonElement to Map<String,String>
        JsonArray configsArray = requestBodyObject.getAsJsonArray("configs");
        // Follows the same rules as modifySchedulerConfigs: entries without name or value are
        // skipped, and a repeated name keeps its last value. An empty result is not rejected here.
        Map<String,String> configPropertiesMap = new HashMap<>();  
        if(configsArray!=null) {      
            for(JsonElement configsElem: configsArray) {
                JsonObject configsObject = configsElem.getAsJsonObject();
                if(configsObject.get("name") != null && configsObject.get("value") != null) {
                    String propName = configsObject.get("name").getAsString();
                    String propValue = configsObject.get("value").getAsString();
                    configPropertiesMap.put(propName, propValue);
                }
            }            
        }

        // Validate and get version ID
        Object validateApiResponse = null;
        long newVersionId = -1;
        try {           
            // The batch overload validates by sending the same batch to YARN with the validate
            // flag set and no version id.
            validateApiResponse = validateApi(schedulerQueueRequests, configPropertiesMap);
            if(validateApiResponse instanceof ResponseStatus) {
                throw new CpxServerException("Validation failed for queue operation.", 
                    Response.Status.BAD_REQUEST.getStatusCode());
            } 
            newVersionId = ((ValidateResponse) validateApiResponse).getNewVersionId();            
        } catch (CpxServerException e) {
            String errorMessage = "Validation failed for batch operation. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), errorMessage);
        }  

        // Sync with CM Store
        String previousConfigXml;
        try {
            previousConfigXml = syncCMStore((ValidateResponse) validateApiResponse);
        } catch (CpxServerException e) {
            String errorMessage = "Failed to sync with CM Store for modify queue operation in a batch. Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Modify queue operation in a batch failed." + e.getMessage());
        }
        try {
            // Send batch operation API call to scheduler/yarn
            try {
                // The real call sends the same requests with the new version id and the validate
                // flag cleared.
                rmConnector.batchOperation(schedulerQueueRequests, configPropertiesMap, String.valueOf(newVersionId), false);
            } catch (CpxServerException e) {
                restoreCMStore(previousConfigXml);
                throw e;
            }
            //SUCCESS case Operation is successfully completed
            // Fetch all configurations from server
            Map<String, List<SchedulerPartitionEntity>> schedulerPartitionEntities = getAllSchedulerPartitions();
            Map<String, List<SchedulerProperty>> schedulerConfigs = getSchedulerConfigs();

            //prepare version data and save it to the config service
            if(schedulerPartitionEntities!=null && schedulerConfigs!=null) {
                Map<String, List<Object>> configData = prepareVersionData(CONFIG_SERVICE_CONFIG_NAME,
                                                            schedulerPartitionEntities, schedulerConfigs);
                //saving new version data to the config service
                csConnector.saveNewVersion(cluster.getId(), CONFIG_SERVICE_CONFIG_SET_NAME, CONFIG_SERVICE_CONFIG_NAME, configData, message);
            }
            propertyConfigRepository.setRevalidationRequired(true);
            return new ResponseStatus(Response.Status.OK.getStatusCode(), "Request completed successfully.");
        } catch(CpxServerException e) {
            LOGGER.error("Batch operation failed.");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Mirrors the single-request validateApi, but asks YARN through batchOperation with a null
     * version id and the validate flag set, and parses the reply with the fixed request type
     * "PUT". A 200 reply with a body goes to CommonUtils.parseVersionAndUpdate, and a 200 with an
     * empty body gives a ValidateResponse holding -1 and the new id. Any other status becomes a
     * 500 ResponseStatus, which the callers turn into a 400.
     */
    private Object validateApi(List<SchedulerQueueRequest> schedulerQueueRequests,
        Map<String,String> configPropertiesMap) 
        throws CpxServerException {
        
        ClientResponse validateResponse = rmConnector.batchOperation(
            schedulerQueueRequests, configPropertiesMap, null, true);
        if(validateResponse.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
            // The new version id is a millisecond clock reading taken once YARN accepts the
            // validation. It is later sent to YARN with the real change.
            Long newVersionId = System.currentTimeMillis();
            String output = validateResponse.getEntity(String.class);
            LOGGER.info("Validation response from Yarn. " + output);
            if (output!=null && !output.isEmpty()) {
                // Strips an XML declaration before parsing. Example: '<?xml
                // version="1.0"?><configuration>...' becomes '<configuration>...'; the lazy group
                // stops at the first '?>'.
                output = output.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
                return CommonUtils.parseVersionAndUpdate(output, newVersionId, "PUT");
            } 
            String message = "Scheduler partition information is empty.";
            LOGGER.warn(message);
            // With an empty 200 body there is no XML to parse, so the result is built from -1, the
            // new id and the empty output.
            return new ValidateResponse(-1L, newVersionId, output);
        } else {
            String message = "Validation failed for queue operation.";
            LOGGER.error(message);
            return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), message);
        }
    }    

    /**
     * Sends the proposed change for one queue, or for the global configs, through
     * rmConnector.validateApi. Only a 200 counts as success, and its body, without the XML
     * declaration, is parsed with the fresh id and the caller's request type. A non-200 is
     * returned as a 500 ResponseStatus rather than thrown, while connector failures propagate as
     * CpxServerException.
     */
    @VisibleForTesting    
    public Object validateApi(String requestType, String partitionName, 
        String queuePath, Map<String,String> newQueueProperties, List<Map<String,String>> siblingProperties) 
        throws CpxServerException {
        
        ClientResponse validateResponse = rmConnector.validateApi(requestType, partitionName,
            queuePath, newQueueProperties, siblingProperties);            
        if(validateResponse.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
            Long newVersionId = System.currentTimeMillis();
            String output = validateResponse.getEntity(String.class);
            LOGGER.info("Validation response from Yarn. " + output);
            if (output!=null && !output.isEmpty()) {
                output = output.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
                return CommonUtils.parseVersionAndUpdate(output, newVersionId, requestType);
            } 
            String message = "Scheduler partition information is empty.";
            LOGGER.warn(message);
            return new ValidateResponse(-1L, newVersionId, output);
        } else {
            String message = "Validation failed for queue operation.";
            LOGGER.error(message);
            return new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), message);
        }
    }
    
    

    /**
     * Order matters here. The CM store config is read and checked against the validated version
     * before the new XML is written, so a CM store that disagrees with YARN is never overwritten.
     * Every mutating method calls this after validation and before sending the change to YARN. If
     * it throws, YARN has not been changed. Returns the XML it replaced, which restoreCMStore writes
     * back when YARN then refuses the change.
     */
    public String syncCMStore(ValidateResponse validateApiResponse) 
        throws CpxServerException {
        
        // A null body from the CM store stops the operation before anything is compared or
        // written.
        String currentCMStoreConfig = getConfigFromCmStore();
        if(currentCMStoreConfig == null) {
            LOGGER.error("Operation failed. Unable to get capacity scheduler configuration from CM Store.");
            throw new CpxServerException("Operation failed. Unable to get capacity scheduler configuration from CM Store.", 
                Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
        String previousConfigXml = compareMutationApiVersions(currentCMStoreConfig, validateApiResponse);
        // Writes the XML carried by the validation result into the CM store.
        putConfigToCMStore(validateApiResponse);
        return previousConfigXml;
    }

    /**
     * The three flags are the same ones that putConfigToCMStore and restoreCMStore pass to
     * saveConfigs, so reads and writes use one flag combination.
     */
    private String getConfigFromCmStore() throws CpxServerException {
        LOGGER.info("Fetch config from CMStore");
        return cmStoreConnector.getConfigs(true, false, false).getEntity(String.class);
    }

    private void putConfigToCMStore(ValidateResponse validateApiResponse) throws CpxServerException {
        LOGGER.info("Update config to CMStore");
        String newConfigXml = validateApiResponse.getXml();
        cmStoreConnector.saveConfigs(newConfigXml, true, false, false);
    }

    /**
     * Writes back the XML that syncCMStore replaced, after YARN refused the change, so the CM store
     * keeps the version YARN has.
     */
    private void restoreCMStore(String previousConfigXml) {
        LOGGER.info("Restore config in CMStore");
        // A failed restore is only logged, so the caller still goes on to rethrow YARN's original
        // error.
        try {
            cmStoreConnector.saveConfigs(previousConfigXml, true, false, false);
        } catch (CpxServerException e) {
            LOGGER.error("Failed to restore config in CMStore. Error message: " + e.getMessage());
        }
    }

    /**
     * Reads the capacity scheduler XML held in the CM store and takes its current mutation API
     * version. That version is compared with the one YARN reported during validation. A mismatch
     * means the CM store and YARN disagree, so the operation stops with a 500. The new version id
     * is handed to the shared parser, but only the parsed current version is read back here. The
     * XML read from the CM store is returned.
     */
    private String compareMutationApiVersions(String currentCMStoreConfig, ValidateResponse validateApiResponse) 
        throws CpxServerException {
        // The CM store reply must be a JSON object with an items array of name/value objects. A
        // different shape throws a runtime exception, not a CpxServerException.
        JsonObject cmStoreConfigObject = new JsonParser().parse(currentCMStoreConfig).getAsJsonObject();
        JsonArray cmStoreConfigItems = cmStoreConfigObject.get("items").getAsJsonArray();

        String rmCapacitySchedulerConfigXml = "";

        // The first entry named RM_CAPACITY_SCHEDULER_CONFIGURATION wins. If none matches, the
        // empty string is parsed and returned.
        for(JsonElement configPropertyElement: cmStoreConfigItems) {
            if(RM_CAPACITY_SCHEDULER_CONFIGURATION.equals(configPropertyElement.getAsJsonObject().get("name").getAsString())) {
                rmCapacitySchedulerConfigXml = configPropertyElement.getAsJsonObject().get("value").getAsString();
                break;
            }
        }

        ValidateResponse cmStoreResponse = CommonUtils.parseVersionAndUpdate(rmCapacitySchedulerConfigXml, 
            validateApiResponse.getNewVersionId(), "PUT");
        long mutationApiVersion = cmStoreResponse.getCurrentVersionId();
        LOGGER.info("Mutation api version from CM Store: " + mutationApiVersion);
        LOGGER.info("Mutation api version from Yarn: " + validateApiResponse.getCurrentVersionId());
        // A null current version from YARN skips the comparison. Otherwise the Long is unboxed and
        // compared numerically: YARN 7 with CM store 7 continues, while YARN 7 with CM store 6
        // throws a 500 before the CM store is written.
        if(validateApiResponse.getCurrentVersionId()!=null 
            && validateApiResponse.getCurrentVersionId() != mutationApiVersion) {
                LOGGER.error("Mutation api version received during validate call and current mutation api version does NOT match.");
                throw new CpxServerException("Queue configuration in Cloudera Manager is inconsistent with YARN. Try restarting YARN.", 
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
        return rmCapacitySchedulerConfigXml;
    }

}
