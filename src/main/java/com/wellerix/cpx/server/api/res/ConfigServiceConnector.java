/*
 * Wraps a remote config service's REST API to create namespaces, config sets and configs, save and
 * list versions, read property configs and scheduling rules, and delete configs. Each call builds
 * its URL from fetchConfigServiceURL plus percent-encoded path segments, sends it through
 * HttpClientInstance and logs how long it took. It then either returns the raw ClientResponse or
 * parses the JSON with Gson into response entities. Two static collections hold shared state:
 * setUpNames records what was already created so later setup skips it, and encodedNames caches
 * encoded names that the create methods read back when building URLs. Non-success replies become
 * CpxServerException with the service's body and status, or a generic message with 500 when there
 * is no body.
 */
package com.wellerix.cpx.server.api.res;

import com.wellerix.cpx.server.ComputeExperienceApp;
import com.wellerix.cpx.server.api.entities.ConfigEntity;
import com.wellerix.cpx.server.api.entities.ConfigVersionsEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.QueuePartitionEntity;
import com.wellerix.cpx.server.api.responses.ListPropertyConfigResponse;
import com.wellerix.cpx.server.api.responses.PropertyConfigResponse;
import com.wellerix.cpx.server.api.responses.SchedulingRuleResponse;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.HttpClientInstance;
import com.wellerix.cpx.server.api.utils.LoggerUtils;
import com.wellerix.cpx.server.conf.WebappProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Each instance owns its own HttpClientInstance, but the created-name and encoded-name caches, the
 * base URL, the timeout setting and the last selected version are static, so every instance reads
 * and writes the same state.
 */
public class ConfigServiceConnector  {

    /**
     * Message for the CpxServerException raised with status 500 whenever a non-success reply has
     * no body whose text could be forwarded instead.
     */
    public static final String NO_ENTITY_ERROR  = "Exception occurred while placing request. Please check logs";

    /**
     * Charset name handed to URLEncoder.encode, which turns raw names into URL path segments.
     */
    private static final String UTF8 = "UTF-8";
    private static final String MESSAGE = "message";
    private static final String PROPERTIES= "properties";
    private static final String NAME = "name";
    private static final String DISPLAY_NAME = "displayName";
    private static final String VERSION = "version";
    /**
     * Default version message on a first create when the caller passes an empty message.
     */
    private static final String INITIAL_VERSION_MESSAGE = "Initial version setup";
    /**
     * Default version message when a create hits 409 and the config is updated through a PUT
     * instead, again only for an empty caller message.
     */
    private static final String INITIAL_UPDATE_VERSION_MESSAGE = "Storing latest config versions upon re-init";

    /**
     * Holds three kinds of keys: bare namespace names, namespace and config set joined with a
     * slash, and bare config names. It is static and backed by ConcurrentHashMap, so all instances
     * and threads share it. An entry is added only after the service answered with a 2xx or a 409,
     * and nothing in this class removes one.
     */
    private static Set<String> setUpNames = ConcurrentHashMap.newKeySet();
    /**
     * Maps each raw name to its percent-encoded form for use in URLs. Keys are bare names, so a
     * namespace, a config set and a config with the same text share one entry; the value is the
     * same either way because encoding depends only on the text.
     */
    private static Map<String, String> encodedNames = Collections.synchronizedMap(new HashMap<String, String>());

    // Config-service API constants
    private static String CONFIG_SERVICE_URL = ComputeExperienceApp.properties.getProperty("config.service.url.local");
    /**
     * Read once when the class loads, as text; createNamespace parses it into milliseconds on each
     * run and falls back to 11000 when it is null or empty.
     */
    private static String CONFIG_SERVICE_CONNECTION_TIMEOUT = ComputeExperienceApp.properties.getProperty("config.service.connection.timeout");

    /**
     * Set to the versionId of a version the service marks as selected, each time one of the
     * version readers meets one; being static, the last reader to run on any instance decides its
     * value.
     */
    private static int latestVersionNumber = 0;

    private final Logger LOGGER = Logger.getLogger(ConfigServiceConnector.class.getName());
    /**
     * HTTP helper used for every request this connector sends.
     */
    private HttpClientInstance clientInstance = new HttpClientInstance();

    /**
     * Operation label passed to LoggerUtils for each timing log line.
     */
    private static final String CONFIG_SERVICE = "CONFIG SERVICE";

    /**
     * Passed to WebappProperties.getInstance on every fetchConfigServiceURL call.
     */
    public static final Properties properties = new Properties();
    /**
     * Overwritten with the result of WebappProperties.getInstance on every fetchConfigServiceURL
     * call.
     */
    private static WebappProperties webAppPropsInstance;


    /**
     * This function creates namespace and config set in the config-service
     * It receives the namespaceName and configSetName as function parameters
     *
     * @param namespaceName
     * @param configSetName
     * @throws CpxServerException
     */
    public void setupConfigService(String namespaceName, String configSetName) throws CpxServerException {
        // Runs two independent steps, namespace first and config set second, each skipped when
        // setUpNames already holds its key. The order matters because the config-set URL is built
        // under the namespace and takes the namespace's encoded form from encodedNames. Example:
        // namespace ns with set rules leaves the keys ns and ns/rules behind.
        LOGGER.info("Setting up config service");
        // Create namespace
        ClientResponse clientResponse;
        if(!setUpNames.contains(namespaceName)) {
            LOGGER.info("Creating namespace: " + namespaceName);
            // The encoded name is stored before the request because createConfigSet and
            // createConfig read it back from encodedNames instead of encoding it themselves.
            encodedNames.put(namespaceName, encodeName(namespaceName));
            // createNamespace sleeps before each attempt and retries on some statuses, so this
            // call takes at least three and a half seconds even when the service answers at once.
            clientResponse = createNamespace(namespaceName);
            // A 409 is only logged here; the check below lets it through as success, so an
            // existing namespace is adopted and recorded like a newly created one.
            if(clientResponse.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                LOGGER.info("Namespace already exists");
            }
            // Any status outside 2xx other than 409 ends setup. The service's body, when present,
            // becomes the exception message with the service's status; without a body a generic
            // 500 is raised. Nothing is recorded in setUpNames then, so the next call tries again.
            if(!clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)
                    && clientResponse.getStatus() != Response.Status.CONFLICT.getStatusCode())
            {
                if (clientResponse.hasEntity()) {
                    throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
                }
                throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }
            LOGGER.info("Namespace created: " + namespaceName);
            setUpNames.add(namespaceName);
        }

        // Config sets are recorded per namespace, apart from namespace names.
        if(!setUpNames.contains(namespaceName + "/" + configSetName)) {
            LOGGER.info("Creating config set: " + configSetName);
            // Only the config-set name is encoded here; the namespace entry exists already,
            // because setUpNames and encodedNames are filled together in the first step of this or
            // an earlier call.
            encodedNames.put(configSetName, encodeName(configSetName));
            // A single POST with no retry, unlike createNamespace.
            clientResponse = createConfigSet(namespaceName, configSetName);
            // Same acceptance rule as the namespace step: a 2xx or a 409 counts as success and is
            // recorded.
            if(!clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)
                    && clientResponse.getStatus() != Response.Status.CONFLICT.getStatusCode())
            {
                if (clientResponse.hasEntity()) {
                    throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
                }
                throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }
            LOGGER.info("Config Set created: " + configSetName);
            setUpNames.add(namespaceName + "/" + configSetName);
        }
    }

    /**
     *
     * @param namespaceName
     * @param configSetName
     * @param configName
     * @param configData
     * @param update
     * @param message
     * @return version
     * @throws CpxServerException
     */
    public int createNewConfig(String namespaceName, String configSetName,
                               String configName,
                               Object configData,
                               boolean update, String message) throws CpxServerException {
        // A config name already in setUpNames returns -1 at once, with no request. The check uses
        // the bare config name, so it matches whatever namespace or config set the earlier create
        // used.
        if(setUpNames.contains(configName)) return -1;

        LOGGER.info("Creating config: " + configName);
        encodedNames.put(configName, encodeName(configName));
        // message must not be null; an empty one is replaced by the initial-version text. Example:
        // an empty message on a fresh create sends Initial version setup as the version message.
        String comment = message.isEmpty() ? INITIAL_VERSION_MESSAGE : message;
        ClientResponse clientResponse = createConfig(namespaceName, configSetName,configName, configData, comment);
        int version;
        // A 409 means the config already exists. With update true a new version is stored through
        // saveNewVersion, using the re-init text when message is empty, and its number is
        // returned; with update false the call fails with 400.
        if(clientResponse.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
            if(update) {
                comment = message.isEmpty() ? INITIAL_UPDATE_VERSION_MESSAGE : message;
                version = saveNewVersion(namespaceName, configSetName, configName, configData, comment);
            } else{
                throw new CpxServerException("Config already exists", Response.Status.BAD_REQUEST.getStatusCode());
            }
        } else if(!clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            if (clientResponse.hasEntity()) {
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        } else {
            // On a fresh create the version number comes from the POST reply and is -1 when the
            // reply carries no versionId.
            version = parseVersionFromResponse(clientResponse);
        }

        LOGGER.info("Config created: " + configName);
        // Recorded only after a successful create or update, so a failed attempt runs again on the
        // next call.
        setUpNames.add(configName);
        return version;
    }

    public int setupConfigService(String namespaceName, String configSetName,
                                  String configName, Object configData) throws CpxServerException {
        // Ensures namespace and config set exist, then creates the config with update true and an
        // empty message, so an existing config gets a new version instead of an error. Returns -1
        // when the config name was already recorded in setUpNames.
        setupConfigService(namespaceName, configSetName);
        return createNewConfig(namespaceName, configSetName, configName, configData, true, "");
    }


    /**
     * This function encodes the param name
     * @param name
     * @return encoded name
     * @throws CpxServerException
     */
    private String encodeName(String name) throws CpxServerException {
        String encodedName = "";
        try {
            // URLEncoder uses form encoding, where a space becomes a plus sign; replacing it with
            // %20 makes the result fit a URL path segment. A literal plus in the name is encoded
            // to %2B first, so the replacement leaves it alone. Example: my rules becomes
            // my%20rules.
            encodedName = URLEncoder.encode(name, UTF8).replace("+", "%20");
        } catch(Exception e) {
            // The catch takes any Exception, so a null name, which makes URLEncoder throw
            // NullPointerException, also ends here as a CpxServerException with status 500.
            String errorMessage = "Encoding failed ! Error message: " + e.getMessage();
            LOGGER.error(errorMessage);
            throw new CpxServerException(errorMessage, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
        return encodedName;
    }

    /**
     * This function creates the namespace in config-service
     * It receives the namespaceName
     * @param namespaceName
     * @return clientResponse
     * @throws CpxServerException
     */
    private ClientResponse createNamespace(String namespaceName) throws CpxServerException {
        // POSTs to the namespaces collection; the body sets both name and displayName to the raw
        // namespace name.
        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type;

        String namespaceReqBody = generateBody(ConfigServiceResource.NAMESPACE, new HashMap<String, Object>() {
            {
                put(NAME, namespaceName);
                put(DISPLAY_NAME, namespaceName);
            }
        });
        // The timing logged at the end covers the whole retry sequence, sleeps included.
        Instant startTime = Instant.now();
        ClientResponse clientResponse = null;
        // Default budget in milliseconds for the retry loop. A non-numeric configured value makes
        // Integer.parseInt throw NumberFormatException out of this method.
        int configServiceTimeOut = 11000;
        if(CONFIG_SERVICE_CONNECTION_TIMEOUT==null || CONFIG_SERVICE_CONNECTION_TIMEOUT.isEmpty()){
            LOGGER.warn("Config service connection timeout not set. Using default value of 11000 milliseconds.");
        }else {
            configServiceTimeOut = Integer.parseInt(CONFIG_SERVICE_CONNECTION_TIMEOUT);
        }
        LOGGER.info("Config service connection timeout = " + configServiceTimeOut + " milliseconds.");

        // Each round checks the budget, sleeps 3.5 seconds, then POSTs, and repeats while the
        // reply is null or has status 500 or 503. The check comes before the sleep, so with 11000
        // ms and fast requests the POSTs land near 3.5, 7, 10.5 and 14 seconds before the loop
        // stops. A 409, a 2xx or any other status ends it at once.
        long startTimeStamp = System.currentTimeMillis();
        do {
            long currentElapsedTime = System.currentTimeMillis();
            if((currentElapsedTime-startTimeStamp) > configServiceTimeOut){
                LOGGER.error("Config service connection timeout. Config-store service is not available.");
                // Leaving on timeout returns the last reply received; a 500 or 503 reply then
                // fails the success check in setupConfigService.
                break;
            }
            try{
                Thread.sleep(3500);
            }catch(InterruptedException ex){
                // Restoring the interrupt flag makes every later sleep throw at once as well, so
                // after an interrupt the loop keeps posting without waiting until the budget runs
                // out or a non-retry status arrives.
                Thread.currentThread().interrupt();
            }
            clientResponse = clientInstance.httpPost(url, namespaceReqBody);
        } while(clientResponse==null || clientResponse.getStatus()==500 || clientResponse.getStatus()==503);

        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "POST"); put("url", url);}}
        ));
        return clientResponse;
    }

    /**
     * This function creates the config-set in config-service
     * It receives namespaceName and configSetName as function parameters
     * @param namespaceName
     * @param configSetName
     * @return {@link ClientResponse}
     * @throws CpxServerException
     */
    private ClientResponse createConfigSet(String namespaceName, String configSetName) throws CpxServerException {
        // Path is namespaces, the encoded namespace, then configSets. The encoded namespace must
        // already be in encodedNames; otherwise string concatenation inserts the text null.
        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type + "/"
                + encodedNames.get(namespaceName) + "/" + ConfigServiceResource.CONFIGSET.type;

        // Same body shape as a namespace, wrapped under configSets, with name and displayName both
        // set to the raw config-set name.
        String configSetReqBody = generateBody(ConfigServiceResource.CONFIGSET, new HashMap<String, Object>() {
            {
                put(NAME, configSetName);
                put(DISPLAY_NAME, configSetName);
            }
        });

        Instant startTime = Instant.now();
        ClientResponse clientResponse = clientInstance.httpPost(url, configSetReqBody);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "POST"); put("url", url);}}
        ));
        return clientResponse;
    }

    /**
     *
     * @param  namespaceName
     * @param configSetName
     * @param configName
     * @param configData
     * @param comment
     * @return {@link ClientResponse}
     * @throws CpxServerException
     */
    private ClientResponse createConfig(String namespaceName, String configSetName,
                           String configName, Object configData, String comment) throws CpxServerException {
        // Path is namespaces, namespace, configSets, config set, configs, each name taken from
        // encodedNames, which setupConfigService and createNewConfig fill before this runs.
        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type + "/"
                + encodedNames.get(namespaceName) + "/" + ConfigServiceResource.CONFIGSET.type + "/"
                + encodedNames.get(configSetName) + "/" + ConfigServiceResource.CONFIG.type;

        // Nests the data under version.properties and the comment under version.message; the name
        // field carries the encoded config name. Resulting shape: {configs:{name:...,
        // version:{properties:..., message:...}}}.
        String configReqBody = generateBody(ConfigServiceResource.CONFIG, new HashMap<String, Object>() {
            {
                put(NAME, encodedNames.get(configName));
                put(VERSION, new HashMap<String, Object>() {
                    {
                        put(PROPERTIES, configData);
                        put(MESSAGE, comment);
                    }
                });
            }
        });


        Instant startTime = Instant.now();
        ClientResponse clientResponse = clientInstance.httpPost(url, configReqBody);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "POST"); put("url", url);}}
        ));
        return clientResponse;
    }

    /**
     *
     * @param namespaceName
     * @param configSetName
     * @param configName
     * @param configData
     * @param comment
     * @return int (version)
     * @throws CpxServerException
     */
    public int saveNewVersion(String namespaceName, String configSetName,
                              String configName, Object configData, String comment) throws CpxServerException {

        // If a name was not encoded before, add it to the map
        if (!encodedNames.containsKey(namespaceName)) {
            encodedNames.put(namespaceName, encodeName(namespaceName));
        }
        if (!encodedNames.containsKey(configSetName)) {
            encodedNames.put(configSetName, encodeName(configSetName));
        }
        if(!encodedNames.containsKey(configName)) {
            encodedNames.put(configName, encodeName(configName));
        }

        // The PUT targets the config itself, one segment deeper than the POST in createConfig: the
        // encoded config name follows configs.
        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type + "/"
                + encodedNames.get(namespaceName) + "/" + ConfigServiceResource.CONFIGSET.type + "/"
                + encodedNames.get(configSetName) + "/" + ConfigServiceResource.CONFIG.type + "/"
                + encodedNames.get(configName);
        LOGGER.info("Reached saveNewVersion");
        // Same nested body shape as createConfig, but the name field carries the raw config name.
        String putReqBody = generateBody(ConfigServiceResource.CONFIG, new HashMap<String, Object>() {
            {
                put(NAME, configName);
                put(VERSION, new HashMap<String, Object>() {
                    {
                        put(PROPERTIES, configData);
                        put(MESSAGE, comment);
                    }
                });
            }
        });

        LOGGER.info("saving config version");
        Instant startTime = Instant.now();
        ClientResponse clientResponse = clientInstance.httpPut(url, putReqBody);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "PUT"); put("url", url);}}
        ));

        // Any non-2xx reply fails the save with the service's body and status, or a generic 500
        // without a body. A success returns the version read from the reply, or -1 when it has
        // none.
        if(!clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            if (clientResponse.hasEntity()) {
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
        LOGGER.info("config version saved");
        return parseVersionFromResponse(clientResponse);
    }

    /**
     *
     * @param clientResponse
     * @return
     */
    private int parseVersionFromResponse(ClientResponse clientResponse) {
        String output = clientResponse.getEntity(String.class);
        if (output != null && !output.isEmpty()) {
            // Expects a JSON object and walks resources[].configs, returning the first versionId
            // found either directly on configs or under configs.version. Example:
            // {resources:[{configs:{version:{versionId:4}}}]} yields 4. A body that is not a JSON
            // object makes getAsJsonObject throw.
            JsonObject outputObject = new JsonParser().parse(output).getAsJsonObject();
            if (outputObject.get("resources") != null) {
                JsonArray resourcesArray = outputObject.getAsJsonArray("resources");
                for(JsonElement resElement : resourcesArray) {
                    JsonObject resObject = resElement.getAsJsonObject();
                    if (resObject.get("configs") != null) {
                        JsonObject configsObject = resObject.getAsJsonObject("configs");
                        if (configsObject.get("versionId") != null) {
                            return configsObject.get("versionId").getAsInt();
                        } else if (configsObject.get(VERSION) != null) {
                            JsonObject versionObj = configsObject.getAsJsonObject(VERSION);
                            if (versionObj.get("versionId") != null) {
                                return versionObj.get("versionId").getAsInt();
                            }
                        }
                    }
                }
            }
        }

        // -1 covers an empty body, a missing resources array and entries with no versionId at
        // either level.
        return -1;
    }

    /**
     * @param namespaceName
     * @param configSetName
     * @param configName
     * @return
     * @throws CpxServerException
     */
    public Map<String, Object> fetchConfigVersions(String namespaceName, String configSetName, String configName) throws CpxServerException {

        // Names are encoded on demand, so the version readers work for names that
        // setupConfigService never handled in this process.
        if (!encodedNames.containsKey(namespaceName)) {
            encodedNames.put(namespaceName, encodeName(namespaceName));
        }

        if (!encodedNames.containsKey(configSetName)) {
            encodedNames.put(configSetName, encodeName(configSetName));
        }
        Map<String, Object> configVersions = getConfigSetVersions(namespaceName, configSetName, configName);

        // A null result means an empty body, reported to the caller as 404. A non-2xx response
        // throws with the service's status.
        if(configVersions == null) {
            throw new CpxServerException("No config versions found", Response.Status.NOT_FOUND.getStatusCode());
        }

        return configVersions;
    }

    /**
     *
     * @param namespaceName
     * @param configSetName
     * @param configName
     * @return
     */
    private Map<String, Object> getConfigSetVersions(String namespaceName, String configSetName, String configName) throws CpxServerException {


        // Lists the versions of the whole config set, sorted by versionId in descending order,
        // asking the service for the nested version fields.
        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type + "/"
                + encodedNames.get(namespaceName) + "/" + ConfigServiceResource.CONFIGSET.type + "/"
                + encodedNames.get(configSetName) + "/versions?fields=versions/configs/versions/versions/*&sortKey=versions/versionId&sortBy=desc";


        Instant startTime = Instant.now();

        ClientResponse clientResponse = clientInstance.httpGet(url);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "GET"); put("url", url);}}
        ));

        Map<String, Object> versionsResp = new HashMap<>();

        if(clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            String output = clientResponse.getEntity(String.class);
            LOGGER.info("The entity response from config-service : " + output);
            if (output != null && !output.isEmpty()) {
                List<ConfigVersionsEntity> configVersions = new ArrayList<ConfigVersionsEntity>();
                LOGGER.info("Fetching config set versions");
                JsonObject jsonObject = new JsonParser().parse(output).getAsJsonObject();
                // The body must carry versions and totalVersions, and each entry versionId,
                // selected, both timestamps and message; a missing field makes get return null and
                // the chained call throw.
                JsonArray configSetsVersionsArr = jsonObject.get("versions").getAsJsonArray();
                // totalVersions is kept as text, so the returned map holds a String under
                // totalVersions and a List of ConfigVersionsEntity under versions.
                String totalVersions = jsonObject.get("totalVersions").getAsString();
                for (JsonElement configSetVersion : configSetsVersionsArr) {
                    ConfigVersionsEntity configVersion = new ConfigVersionsEntity();
                    JsonObject configSetVersionObj = configSetVersion.getAsJsonObject();
                    int version = configSetVersionObj.get("versionId").getAsInt();
                    LOGGER.debug("The versionId of configVersion is : " + version);
                    configVersion.setId(version);
                    boolean isCurrent = configSetVersionObj.get("selected").getAsBoolean();
                    configVersion.setCurrent(isCurrent);
                    // Every selected entry overwrites the shared latestVersionNumber, so after the
                    // loop it holds the last selected entry seen, if there is one.
                    if(isCurrent)
                        latestVersionNumber = version;
                    // Timestamps arrive as epoch milliseconds and are formatted by getUTCTime;
                    // example: 0 becomes Thu Jan 01 00:00:00 UTC 1970 in an English locale.
                    String createdTimestamp = getUTCTime(configSetVersionObj.get("createdTimestamp").getAsLong());
                    configVersion.setCreationTime(createdTimestamp);

                    String updatedTimestamp = getUTCTime(configSetVersionObj.get("lastModifiedTimestamp").getAsLong());
                    configVersion.setLastUpdatedTime(updatedTimestamp);

                    String message = configSetVersionObj.get(MESSAGE).getAsString();
                    configVersion.setMessage(message);

                    configVersions.add(configVersion);
                }
                versionsResp.put("totalVersions", totalVersions);
                versionsResp.put("versions", configVersions);
                return versionsResp;
            }

        } else {
            LOGGER.error("Failed to get config set versions");
            if (clientResponse.hasEntity()) {
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            // Without a body the message is the response's toString while the status stays the
            // service's own, unlike the generic 500 of the create paths.
            throw new CpxServerException(clientResponse.toString(), clientResponse.getStatus());
        }

        // Reached only for a 2xx reply with an empty body; fetchConfigVersions turns this null
        // into a 404.
        return null;
    }

    /**
     * @param limit
     * @param offset
     * @param namespaceName
     * @param configSetName
     * @param configName
     * @return
     * @throws CpxServerException
     */
    public Object fetchConfigVersionsPaged(int limit, int offset, String namespaceName, String configSetName, String configName) throws CpxServerException {

        if (!encodedNames.containsKey(namespaceName)) {
            encodedNames.put(namespaceName, encodeName(namespaceName));
        }

        if (!encodedNames.containsKey(configSetName)) {
            encodedNames.put(configSetName, encodeName(configSetName));
        }

        Object configVersions = getConfigSetVersions(limit, offset, namespaceName, configSetName, configName);

        if(configVersions == null) {
            throw new CpxServerException("No config versions found", Response.Status.NOT_FOUND.getStatusCode());
        }

        return configVersions;
    }

    /**
     * @param limit
     * @param offset
     * @param namespaceName
     * @param configSetName
     * @param configName
     * @return
     * @throws CpxServerException
     */
    private Map<String, Object> getConfigSetVersions(int limit, int offset, String namespaceName, String configSetName, String configName) throws CpxServerException {


        // Adds paging to the listing URL. Example: limit 10 and offset 20 append
        // &from=20&page_size=10. The values are not checked here, so zero or negative numbers
        // reach the service unchanged.
        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type + "/"
                + encodedNames.get(namespaceName) + "/" + ConfigServiceResource.CONFIGSET.type + "/"
                + encodedNames.get(configSetName) + "/versions?fields=versions/configs/versions/versions/*&sortKey=versions/versionId&sortBy=desc&from="
                + offset + "&page_size=" + limit;


        Instant startTime = Instant.now();

        ClientResponse clientResponse = clientInstance.httpGet(url);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "GET"); put("url", url);}}
        ));

        Map<String, Object> versionsResp = new HashMap<>();


        if(clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            String output = clientResponse.getEntity(String.class);
            if (output != null && !output.isEmpty()) {
                LOGGER.info("The entity response from config-service : " + output);
                List<ConfigVersionsEntity> configVersions = new ArrayList<ConfigVersionsEntity>();
                LOGGER.info("Fetching config versions from offset " + offset + " with limit of " + limit);
                JsonObject jsonObject = new JsonParser().parse(output).getAsJsonObject();
                // Parsing, the required fields and the latestVersionNumber update follow the
                // unpaged listing; totalVersions is copied from the reply as text.
                JsonArray configVersionsArr = jsonObject.get("versions").getAsJsonArray();
                String totalVersions = jsonObject.get("totalVersions").getAsString();
                for (JsonElement configVersionElem : configVersionsArr) {
                    ConfigVersionsEntity configVersion = new ConfigVersionsEntity();
                    JsonObject configVersionObj = configVersionElem.getAsJsonObject();
                    int version = configVersionObj.get("versionId").getAsInt();
                    LOGGER.debug("The versionId of configVersion is : " + version);
                    configVersion.setId(version);

                    boolean isCurrent = configVersionObj.get("selected").getAsBoolean();
                    configVersion.setCurrent(isCurrent);
                    if(isCurrent)
                        latestVersionNumber = version;
                    String createdTimestamp = getUTCTime(configVersionObj.get("createdTimestamp").getAsLong());
                    configVersion.setCreationTime(createdTimestamp);

                    String updatedTimestamp = getUTCTime(configVersionObj.get("lastModifiedTimestamp").getAsLong());
                    configVersion.setLastUpdatedTime(updatedTimestamp);

                    String message = configVersionObj.get(MESSAGE).getAsString();
                    configVersion.setMessage(message);

                    configVersions.add(configVersion);
                }
                versionsResp.put("totalVersions", totalVersions);
                versionsResp.put("versions", configVersions);
                return versionsResp;
            }

        } else {
            LOGGER.error("Failed to get config set versions for provided range");
            // The logged URL includes the paging values, so the failing range shows in the log.
            LOGGER.error(String.format("Got http response - uri: %s,  status code: %s", url, clientResponse.getStatus()));
            if (clientResponse.hasEntity()) {
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            throw new CpxServerException(clientResponse.toString(), clientResponse.getStatus());
        }

        // Reached only for a 2xx reply with an empty body; fetchConfigVersionsPaged turns this
        // null into a 404.
        return null;
    }


    /**
     *
     * @param versionId
     * @param namespaceName
     * @param configSetName
     * @param configName
     * @return
     * @throws CpxServerException
     */
    public ConfigVersionsEntity fetchConfigVersion(int versionId, String namespaceName, String configSetName, String configName) throws CpxServerException{

        if (!encodedNames.containsKey(namespaceName)) {
            encodedNames.put(namespaceName, encodeName(namespaceName));
        }

        if (!encodedNames.containsKey(configSetName)) {
            encodedNames.put(configSetName, encodeName(configSetName));
        }
        // A null here means a 2xx reply with an empty body, and the caller sees it as a 404.
        ConfigVersionsEntity configVersion = getConfigSetVersion(versionId, namespaceName, configSetName, configName);

        if(configVersion == null) {
            throw new CpxServerException("No config versions found", Response.Status.NOT_FOUND.getStatusCode());
        }

        return configVersion;
    }

    /**
     *
     * @param versionId
     * @param namespaceName
     * @param configSetName
     * @param configName
     * @return ConfigVersionsEntity{@link ConfigVersionsEntity}
     */
    private ConfigVersionsEntity getConfigSetVersion(int versionId, String namespaceName, String configSetName, String configName) throws CpxServerException {


        // Fetches one config-set version by its id, asking only for the nested config version
        // fields.
        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type + "/"
                + encodedNames.get(namespaceName) + "/" + ConfigServiceResource.CONFIGSET.type + "/"
                + encodedNames.get(configSetName) + "/versions/" + versionId + "?fields=configs/versions/versions/*";

        Instant startTime = Instant.now();

        ClientResponse clientResponse = clientInstance.httpGet(url);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "GET"); put("url", url);}}
        ));

        if(clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            String output = clientResponse.getEntity(String.class);
            LOGGER.debug("The entity response from config-service for "+ url +" is :" + output);
            if (output != null && !output.isEmpty()) {
                JsonObject configSetVersionObj = new JsonParser().parse(output).getAsJsonObject();
                ConfigVersionsEntity configVersion = new ConfigVersionsEntity();
                // Reads only the first config and its first version,
                // configs[0].versions[0].versions; an empty configs or versions array makes get(0)
                // throw IndexOutOfBoundsException.
                JsonObject configVersionsObj = configSetVersionObj.get("configs").getAsJsonArray().get(0).
                        getAsJsonObject().get("versions").getAsJsonArray().get(0)
                        .getAsJsonObject().get("versions").getAsJsonObject();
                int version = configVersionsObj.get("versionId").getAsInt();
                configVersion.setId(version);
                boolean isCurrent = configVersionsObj.get("selected").getAsBoolean();
                configVersion.setCurrent(isCurrent);
                if(isCurrent)
                    latestVersionNumber = version;
                // Here the timestamps are passed through as the service's text, without getUTCTime
                // formatting.
                String createdTimestamp = configVersionsObj.get("createdTimestamp").getAsString();
                configVersion.setCreationTime(createdTimestamp);

                String updatedTimestamp = configVersionsObj.get("lastModifiedTimestamp").getAsString();
                configVersion.setLastUpdatedTime(updatedTimestamp);

                String message = configVersionsObj.get(MESSAGE).getAsString();
                configVersion.setMessage(message);

                // properties must hold an array under the raw config name. It is rewrapped as
                // {configName:[...]} and read by Gson as a Map of String to List of Object; Gson
                // reads untyped JSON numbers as Double, so 3 comes back as 3.0.
                JsonArray config = configVersionsObj.get(PROPERTIES).getAsJsonObject().get(configName).getAsJsonArray();
                JsonObject configObject = new JsonObject();
                configObject.add(configName, config);
                Type mapType = new TypeToken<Map<String, List<Object>>>() {
                }.getType();
                Map<String, List<Object>> versionData = new Gson().fromJson(configObject.toString(), mapType);
                configVersion.setVersionData(versionData);
                return configVersion;

            }

        } else {
            LOGGER.error("Failed to get config set version for provided versionId");
            LOGGER.error(String.format("Got http response - uri: %s,  status code: %s", url, clientResponse.getStatus()));
            if (clientResponse.hasEntity()) {
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            throw new CpxServerException(clientResponse.toString(), clientResponse.getStatus());
        }

        return null;
    }

    /**
     * This function generates the Request body to be posted into the config-service
     * @param resourceType
     * @param bodyProperties
     * @return String  (Req Body) in JSON format
     */
    private String generateBody(ConfigServiceResource resourceType, Map<String, Object> bodyProperties) throws CpxServerException {
        // Builds {resource type:{...}} from the map. String values become JSON strings; any other
        // value is written by Jackson and read back by Gson as a JsonObject, so it must serialize
        // to a JSON object, as the nested version maps do. Example: NAMESPACE with name ns gives
        // {namespaces:{name:ns, displayName:ns}}, with field order following HashMap iteration.
        JsonObject resourceBody = new JsonObject();
        for(String propName: bodyProperties.keySet()) {
            Object propVal = bodyProperties.get(propName);

            if(propVal instanceof String) {
                resourceBody.addProperty(propName, (String) propVal);
            } else {
                ObjectMapper mapper = new ObjectMapper();
                JsonObject propValObj;
                try {
                    propValObj = new Gson().fromJson(mapper.writeValueAsString(propVal), JsonObject.class);
                    resourceBody.add(propName, propValObj);
                } catch (JsonProcessingException | JsonSyntaxException e) {
                    // A serialization or parse failure becomes a 500 whose message mentions the
                    // scheduler config body, whatever resource type is being built.
                    throw new CpxServerException("Server Error: Cannot process scheduler config body",
                            Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                }
            }
        }
        JsonObject body = new JsonObject();
        // The wrapper key is the same string that the URLs use as the path segment for this
        // resource.
        body.add(resourceType.type, resourceBody);
        return body.toString();
    }

    /**
     * Each constant's type string serves two uses: the URL path segment for that resource and the
     * top-level key in request bodies built by generateBody.
     */
    enum ConfigServiceResource {
        NAMESPACE("namespaces"),
        CONFIGSET("configSets"),
        CONFIG("configs");

        private String type;

        ConfigServiceResource(String type) {
            this.type = type;
        }
    }

    /**
     * Returns list of namespaces within the configured config-service with their respective resources
     * @return clientResponse
     */
    public ClientResponse getNamespace() {
        // Unfiltered GET of the namespaces collection; the status is not checked and the raw
        // response goes to the caller.
        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type;

        Instant startTime = Instant.now();
        ClientResponse clientResponse = clientInstance.httpGet(url);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "GET"); put("url", url);}}
        ));
        return clientResponse;
    }

    /**
     * Fetches the config set filtered to selected versions, which the list and map readers below
     * treat as the current state of each config. Returns the raw response, so callers check the
     * status.
     */
    private ClientResponse getLatestConfigSet(String namespaceName, String configSetName) throws CpxServerException {

        if (!encodedNames.containsKey(namespaceName)) {
            encodedNames.put(namespaceName, encodeName(namespaceName));
        }

        if (!encodedNames.containsKey(configSetName)) {
            encodedNames.put(configSetName, encodeName(configSetName));
        }

        // The reply nests as versions[].configs[].versions[].versions, and the readers below walk
        // exactly that path, taking the first entry at the outer levels.
        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type + "/"
                + encodedNames.get(namespaceName) + "/" + ConfigServiceResource.CONFIGSET.type + "/"
                + encodedNames.get(configSetName)
                + "?fields=versions/configs/versions/versions/*&versions/configs/versions/versions/selected=true";


        Instant startTime = Instant.now();
        ClientResponse clientResponse = clientInstance.httpGet(url);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "GET"); put("url", url); }}
        ));
        return clientResponse;
    }

    /**
     * Looks up one config by id among the selected versions of the config set; the int id goes
     * into the query as is.
     */
    private ClientResponse getConfig(String namespaceName, String configSetName, int configId) throws CpxServerException {

        if (!encodedNames.containsKey(namespaceName)) {
            encodedNames.put(namespaceName, encodeName(namespaceName));
        }

        if (!encodedNames.containsKey(configSetName)) {
            encodedNames.put(configSetName, encodeName(configSetName));
        }

        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type + "/"
                + encodedNames.get(namespaceName) + "/" + ConfigServiceResource.CONFIGSET.type + "/"
                + encodedNames.get(configSetName)
                + "?fields=versions/configs/versions/versions/*&versions/configs/versions/versions/id="
                + configId + "&versions/configs/versions/versions/selected=true";

        Instant startTime = Instant.now();
        ClientResponse clientResponse = clientInstance.httpGet(url);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "GET"); put("url", url); }}
        ));
        return clientResponse;
    }

    /**
     * Same lookup by config name, using the percent-encoded name from encodedNames in the query
     * filter.
     */
    private ClientResponse getConfig(String namespaceName, String configSetName, String configName) throws CpxServerException {

        if (!encodedNames.containsKey(namespaceName)) {
            encodedNames.put(namespaceName, encodeName(namespaceName));
        }

        if (!encodedNames.containsKey(configSetName)) {
            encodedNames.put(configSetName, encodeName(configSetName));
        }

        if(!encodedNames.containsKey(configName)){
            encodedNames.put(configName, encodeName(configName));
        }

        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type + "/"
                + encodedNames.get(namespaceName) + "/" + ConfigServiceResource.CONFIGSET.type + "/"
                + encodedNames.get(configSetName)
                + "?fields=versions/configs/versions/versions/*&versions/configs/versions/versions/selected=true&versions/configs/versions/versions/name="
                + encodedNames.get(configName);

        Instant startTime = Instant.now();
        ClientResponse clientResponse = clientInstance.httpGet(url);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "GET"); put("url", url); }}
        ));
        return clientResponse;
    }

    /**
     * Returns the raw response without checking its status, so the caller must check it. The
     * config name is not removed from setUpNames.
     */
    public ClientResponse deleteConfig(String namespaceName, String configSetName, String configName )
            throws CpxServerException {

        if (!encodedNames.containsKey(namespaceName)) {
            encodedNames.put(namespaceName, encodeName(namespaceName));
        }

        if (!encodedNames.containsKey(configSetName)) {
            encodedNames.put(configSetName, encodeName(configSetName));
        }

        if(!encodedNames.containsKey(configName)){
            encodedNames.put(configName, encodeName(configName));
        }
        // DELETE targets the config's own path; names are encoded first, so a delete works without
        // earlier setup in this process.
        String url = fetchConfigServiceURL() + "/"+ ConfigServiceResource.NAMESPACE.type + "/"
                + encodedNames.get(namespaceName) + "/" + ConfigServiceResource.CONFIGSET.type + "/"
                + encodedNames.get(configSetName) + "/" + ConfigServiceResource.CONFIG.type + "/"
                + encodedNames.get(configName);
        Instant startTime = Instant.now();
        ClientResponse clientResponse = clientInstance.httpDelete(url);
        LOGGER.info(LoggerUtils.getTimeLogStatementForOperation(CONFIG_SERVICE, startTime,
                new HashMap<String, String>() {{ put("httpMethod", "DELETE"); put("url", url); }}
        ));
        return clientResponse;
    }

    public ListPropertyConfigResponse listPropertyConfigs(String namespaceName, String configSetName)
            throws CpxServerException {
        LOGGER.info("Reached at listPropertyConfigs");
        // Reads versions[0].configs from the selected-version reply and, for each config, its
        // first versions entry, collecting id, name, displayName, mode, valid and both timestamps
        // as text. Each config's properties must carry displayName, mode and valid, or the missing
        // field ends in NullPointerException.
        ClientResponse clientResponse = getLatestConfigSet(namespaceName, configSetName );
        if (clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            String output = clientResponse.getEntity(String.class);
            if (output != null && !output.isEmpty()) {
                JsonArray configsArr = new JsonParser().parse(output).getAsJsonObject().get(
                        "versions").getAsJsonArray().get(0)
                        .getAsJsonObject().get("configs").getAsJsonArray();
                ListPropertyConfigResponse resp = new ListPropertyConfigResponse();
                for (JsonElement config : configsArr) {
                    JsonObject configObj = config.getAsJsonObject();
                    JsonObject latestConfig = configObj.get("versions").getAsJsonArray()
                            .get(0).getAsJsonObject().get("versions").getAsJsonObject();
                    int id = latestConfig.get("id").getAsInt();
                    String configName = latestConfig.get(NAME).getAsString();
                    String displayName = latestConfig.get(PROPERTIES).getAsJsonObject().get(DISPLAY_NAME).getAsString();
                    String mode = latestConfig.get(PROPERTIES).getAsJsonObject().get("mode").getAsString();
                    boolean isValid = latestConfig.get(PROPERTIES).getAsJsonObject().get("valid").getAsBoolean();

                    String createdTimestamp = latestConfig.get("createdTimestamp").getAsString();

                    String updatedTimestamp = latestConfig.get("lastModifiedTimestamp").getAsString();

                    resp.addConfig(id, configName, displayName, mode, isValid, createdTimestamp, updatedTimestamp);
                }
                return resp;
            }
            // A 2xx reply with an empty body gives an empty response object rather than null.
            return new ListPropertyConfigResponse();
        } else {
            if (clientResponse.hasEntity()) {
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    private PropertyConfigResponse getSinglePropertyConfig(ClientResponse clientResponse ) throws CpxServerException {
        // Shared by both public overloads: checks the status, then reads
        // versions[0].configs[0].versions[0].versions. Only the first config in the reply is read,
        // so the id or name filter of the request decides which config that is.
        LOGGER.info("Reached at getSinglePropertyConfig");

        if (clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            String output = clientResponse.getEntity(String.class);
            if (output != null && !output.isEmpty()) {
                JsonObject jsonObject = new JsonParser().parse(output).getAsJsonObject().get("versions").getAsJsonArray().get(0)
                        .getAsJsonObject().get("configs").getAsJsonArray().get(0).getAsJsonObject().get("versions").getAsJsonArray()
                        .get(0).getAsJsonObject().get("versions").getAsJsonObject();
                int id = jsonObject.get("id").getAsInt();
                String configName = jsonObject.get(NAME).getAsString();

                String createdTimestamp = jsonObject.get("createdTimestamp").getAsString();

                String updatedTimestamp = jsonObject.get("lastModifiedTimestamp").getAsString();
                JsonObject property = jsonObject.get(PROPERTIES).getAsJsonObject();
                String displayName = property.get(DISPLAY_NAME).getAsString();
                String mode = property.get("mode").getAsString();
                boolean isValid = property.get("valid").getAsBoolean();
                List<ConfigEntity> configs;
                List<QueuePartitionEntity>  partitions;
                // configs and partitions are unmarshalled with Gson; a missing field yields a null
                // list, and any parse failure becomes a 500 carrying the parse message.
                try {
                    Gson gson = new Gson();
                    configs = gson.fromJson(property.get("configs"), new TypeToken<List<ConfigEntity>>() {}.getType());
                    partitions = gson.fromJson(property.get("partitions"),new TypeToken<List<QueuePartitionEntity>>() {}.getType());
                } catch (Exception e) {
                    LOGGER.error("Unable to unmarshal property config response body" + e.getMessage());
                    throw new CpxServerException(e.getMessage(), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                }

                return new PropertyConfigResponse(id, configName, displayName, mode, isValid, createdTimestamp, updatedTimestamp, partitions, configs);
            }
            // An empty 2xx body returns null, which both public overloads pass straight to their
            // callers.
            return null;
        } else {
            if (clientResponse.hasEntity()) {
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    public PropertyConfigResponse getSinglePropertyConfig(String namespaceName, String configSetName,
                                                          String configName) throws CpxServerException {
        // The String argument selects the getConfig overload that filters by name; the int
        // overload below filters by id.
        return getSinglePropertyConfig(getConfig(namespaceName,  configSetName, configName));
    }


    public PropertyConfigResponse getSinglePropertyConfig(String namespaceName, String configSetName,
                                                          int configId) throws CpxServerException {
        return getSinglePropertyConfig(getConfig(namespaceName,  configSetName, configId));
    }

    /**
     * Maps each config's first selected version object straight onto SchedulingRuleResponse with
     * Gson, so field names in the reply must match that class. An empty 2xx body gives an empty
     * list, not null.
     */
    public List<SchedulingRuleResponse> getSchedulingRules(String namespaceName, String configSetName) throws CpxServerException {
        LOGGER.info("Getting scheduling rules from config-service");
        ClientResponse clientResponse = getLatestConfigSet(namespaceName, configSetName);
        if (clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            String respBody = clientResponse.getEntity(String.class);
            if (respBody != null && !respBody.isEmpty()) {
                //Get array of configs
                JsonArray configsList = new JsonParser()
                        .parse(respBody).getAsJsonObject().get("versions").getAsJsonArray().get(0)
                        .getAsJsonObject().get("configs").getAsJsonArray();
                List<SchedulingRuleResponse> ruleList = new ArrayList<>();
                for (JsonElement config : configsList) {
                    JsonObject configObj = config.getAsJsonObject();
                    JsonObject latestConfig = configObj.get("versions").getAsJsonArray()
                            .get(0).getAsJsonObject().get("versions").getAsJsonObject();
                    SchedulingRuleResponse rule = new Gson().fromJson(latestConfig, SchedulingRuleResponse.class);
                    ruleList.add(rule);
                }
                return ruleList;
            } else {
                LOGGER.info("No scheduling rules found, returning empty list.");
                return new ArrayList<>();
            }
        } else {
            if (clientResponse.hasEntity()) {
                LOGGER.error("Error fetching list of scheduling rules from config-service.");
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            LOGGER.error("Error fetching list scheduling rules from config-service. No entity found.");
            throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    public SchedulingRuleResponse getSchedulingRule(String namespaceName, String configSetName, int configId) throws CpxServerException {
        LOGGER.info("Getting single scheduling rule");
        // Id lookup; reads only the first config of the filtered reply and returns null on an
        // empty 2xx body.
        ClientResponse clientResponse = getConfig(namespaceName,  configSetName, configId);

        if (clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            String respBody = clientResponse.getEntity(String.class);
            if (respBody != null && !respBody.isEmpty()) {
                //Get single latest config
                JsonObject jsonBody = new JsonParser()
                        .parse(respBody).getAsJsonObject().get("versions").getAsJsonArray().get(0).getAsJsonObject()
                        .get("configs").getAsJsonArray().get(0).getAsJsonObject().get("versions").getAsJsonArray()
                        .get(0).getAsJsonObject().get("versions").getAsJsonObject();
                return new Gson().fromJson(jsonBody, SchedulingRuleResponse.class);
            } else {
                return null;
            }
        } else {
            if (clientResponse.hasEntity()) {
                LOGGER.error("Error fetching single scheduling rule from config-service for rule with ID: " + configId);
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            LOGGER.error("Error fetching single scheduling rule from config-service for rule with ID: " + configId
                    + ". No entity found");
            throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    public SchedulingRuleResponse getSchedulingRule(String namespaceName, String configSetName, String configName) throws CpxServerException {
        LOGGER.info("Getting single scheduling rule");
        // Name lookup with the same reading rules as the id lookup above.
        ClientResponse clientResponse = getConfig(namespaceName,  configSetName, configName);

        if (clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            String respBody = clientResponse.getEntity(String.class);
            if (respBody != null && !respBody.isEmpty()) {
                //Get single latest config
                JsonObject jsonBody = new JsonParser()
                        .parse(respBody).getAsJsonObject().get("versions").getAsJsonArray().get(0).getAsJsonObject()
                        .get("configs").getAsJsonArray().get(0).getAsJsonObject().get("versions").getAsJsonArray()
                        .get(0).getAsJsonObject().get("versions").getAsJsonObject();
                return new Gson().fromJson(jsonBody, SchedulingRuleResponse.class);
            } else {
                return null;
            }
        } else {
            if (clientResponse.hasEntity()) {
                LOGGER.error("Error fetching single scheduling rule from config-service for rule with name: " + configName);
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            LOGGER.error("Error fetching single scheduling rule from config-service for rule with name: " + configName
                    + ". No entity found");
            throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

     public Map<String, Integer> getLatestVersionsMap(String namespaceName, String configSetName) throws CpxServerException {
        // Builds config name to versionId from the selected-version reply. If two configs report
        // the same name, the later one in the array replaces the earlier. Unlike
        // getSchedulingRules, an empty 2xx body yields null.
        ClientResponse clientResponse = getLatestConfigSet(namespaceName, configSetName);

        if (clientResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            String respBody = clientResponse.getEntity(String.class);
            if (respBody != null && !respBody.isEmpty()) {
                //Get array of configs
                JsonArray configsList = new JsonParser()
                        .parse(respBody).getAsJsonObject().get("versions").getAsJsonArray().get(0)
                        .getAsJsonObject().get("configs").getAsJsonArray();
                Map<String, Integer> latestVersions = new HashMap<>();
                for (JsonElement config : configsList) {
                    JsonObject configObj = config.getAsJsonObject();
                    JsonObject latestConfig = configObj.get("versions").getAsJsonArray()
                            .get(0).getAsJsonObject().get("versions").getAsJsonObject();
                    String name = latestConfig.get(NAME).getAsString();
                    int version = latestConfig.get("versionId").getAsInt();
                    latestVersions.put(name, version);
                }
                return latestVersions;
            } else {
                return null;
            }
        } else {
            if (clientResponse.hasEntity()) {
                LOGGER.error("Error creating latest versions map while fetching all configs for configSet '" + configSetName
                        + "' from config-service.");
                throw new CpxServerException(clientResponse.getEntity(String.class), clientResponse.getStatus());
            }
            LOGGER.error("Error creating latest versions map while fetching all configs for configSet '" + configSetName
                    + "'  from config-service. No Entity.");
            throw new CpxServerException(NO_ENTITY_ERROR, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    /**
     * used to convert time to UTC format
     * @param timeStamp
     * @return utc formatted string
     */
    private static String getUTCTime(long timeStamp) {
        // Formats epoch milliseconds in UTC with the pattern EEE MMM dd HH:mm:ss z yyyy; day and
        // month names follow the JVM's default locale. A new SimpleDateFormat per call keeps
        // threads calling this static method from sharing one, since that class is not
        // thread-safe.
        DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(timeStamp));
    }

    public String fetchConfigServiceURL() {
        // Resolves the base URL on every call. Without webapp properties, or without the
        // config_service_application_connector_port entry, the configured URL is returned
        // unchanged; otherwise that port replaces the one in the configured URL.
        webAppPropsInstance = WebappProperties.getInstance(properties);

        if (webAppPropsInstance.getProperties() == null)
                return CONFIG_SERVICE_URL;

        String configServiceServerPort = webAppPropsInstance.getProperties().get("config_service_application_connector_port");

            if (configServiceServerPort == null)
                return CONFIG_SERVICE_URL;

            URL url = null;
            try {
                // A malformed configured URL is only logged; the else branch below then builds a
                // localhost URL with the configured port.
                url = new URL(CONFIG_SERVICE_URL);
            } catch (MalformedURLException e) {
                String errorMessage = "Received malformed config-service URL from cpx.properties. Please supply correct formed config-service URL." + e.getMessage();
                LOGGER.error(errorMessage);
            }
            if (url != null) {
                int port = url.getPort();
                // The port digits end the authority; a URL without a port gets one there.
                int endOfAuthority = CONFIG_SERVICE_URL.indexOf(url.getAuthority(), url.getProtocol().length()) + url.getAuthority().length();
                int startingIndexOfPort = port == -1 ? endOfAuthority : endOfAuthority - String.valueOf(port).length();
                String configServiceURL = CONFIG_SERVICE_URL.substring(0, startingIndexOfPort) + (port == -1 ? ":" : "") + configServiceServerPort + CONFIG_SERVICE_URL.substring(endOfAuthority);
                return configServiceURL;
            } else {
                LOGGER.info("Received malformed config-service URL from cpx.properties, So using default config-service URL with new updated port.");
                // The fallback ignores the configured host and path, using localhost and /api/v1
                // with the configured port.
                String defaultConfigServiceURL = "http://localhost:" + configServiceServerPort + "/api/v1";
                return defaultConfigServiceURL;
            }

    }
}
