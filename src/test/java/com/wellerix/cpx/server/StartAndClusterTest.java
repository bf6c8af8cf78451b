/*
 * Tests what the server does at start-up, and its environment, cluster, health, feature flag and
 * settings resources, against the server that ServerHarness starts once. One test launches a
 * second JVM without CM_USER to see the start refused. Another reads the RM's scheduler conf to
 * see the legacy queue mappings, put there by ServerHarness.start, converted into JSON placement
 * rules. The feature flag test adds invalid entries to ComputeExperienceApp.properties in place
 * and removes them in a finally block.
 */
package com.wellerix.cpx.server;

import static com.wellerix.cpx.server.ServerHarness.CLUSTER;
import static com.wellerix.cpx.server.ServerHarness.RESOURCES;
import static com.wellerix.cpx.server.ServerHarness.RM;
import static com.wellerix.cpx.server.ServerHarness.RM_ADMIN;
import static com.wellerix.cpx.server.ServerHarness.ROOT;
import static com.wellerix.cpx.server.ServerHarness.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cpx.server.api.res.ConfigServiceConnector;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start against the hosts of stubs/, and the environment and cluster jobs.
 */
public class StartAndClusterTest {

  @BeforeClass
  public static void startServer() throws Exception {
    ServerHarness.start();
  }

  @Test
  public void startIsRefusedWithoutCmCredentials() throws Exception {
    // Runs main in a new JVM with the same classpath. With CM_USER removed it must stop with a
    // message, and merging stderr into stdout puts that message in the one stream read here.
    ProcessBuilder builder = new ProcessBuilder("java", "-cp",
        System.getProperty("java.class.path"), ComputeExperienceApp.class.getName());
    builder.environment().remove("CM_USER");
    builder.redirectErrorStream(true);
    Process process = builder.start();
    // Fails if the process has not exited within 60 seconds.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(output, output.contains("Please make sure that both CM_USER and CM_PASSWORD"));
  }

  @Test
  public void startUpgradesLegacyPlacementRulesToJson() throws Exception {
    // Flattens the RM's properties into a map, the same way SchedulerTest.rmConf does.
    Map<String, String> conf = new HashMap<>();
    for (JsonElement property : send("GET", RM + "/scheduler-conf" + RM_ADMIN, null).json()
        .getAsJsonObject().getAsJsonArray("property")) {
      conf.put(property.getAsJsonObject().get("name").getAsString(),
          property.getAsJsonObject().get("value").getAsString());
    }
    assertEquals("json", conf.get("yarn.scheduler.capacity.mapping-rule-format"));
    JsonArray rules = JsonParser.parseString(conf.get("yarn.scheduler.capacity.mapping-rule-json"))
        .getAsJsonObject().getAsJsonArray("rules");
    // LEGACY_MAPPINGS holds two entries, yet three rules are expected, with alice at index 1 and
    // the group at index 2.
    assertEquals(3, rules.size());
    JsonObject alice = rules.get(1).getAsJsonObject();
    assertEquals("user", alice.get("type").getAsString());
    assertEquals("alice", alice.get("matches").getAsString());
    assertEquals("custom", alice.get("policy").getAsString());
    assertEquals("root.default", alice.get("customPlacement").getAsString());
    assertEquals("group", rules.get(2).getAsJsonObject().get("type").getAsString());
    // The version written with the rules is kept in the CM store as well.
    String cmItems = send("GET", ServerHarness.CM
        + "/yarn/roleConfigGroups/yarn-RESOURCEMANAGER-BASE/config", null).body;
    assertTrue(cmItems.contains(conf.get("yarn.webservice.mutation-api.version")));
  }

  @Test
  public void environmentsAreListedAndAnUnknownOneIsNotFound() throws Exception {
    JsonArray environments = send("GET", ROOT + "/environments", null).json().getAsJsonArray();
    // "dev" must be the first environment listed.
    assertEquals("dev", environments.get(0).getAsJsonObject().get("name").getAsString());
    assertEquals("dev", send("GET", ROOT + "/environments/dev", null).json().getAsJsonObject()
        .get("name").getAsString());
    assertEquals(404, send("GET", ROOT + "/environments/nowhere", null).status);
  }

  @Test
  public void clustersAreListedAndAnUnknownOneIsNotFound() throws Exception {
    JsonObject clusters = send("GET", ROOT + "/environments/dev/clusters", null).json()
        .getAsJsonObject();
    JsonObject cluster = clusters.getAsJsonArray("clusters").get(0).getAsJsonObject();
    assertEquals("cluster1", cluster.get("id").getAsString());
    // The cluster reports the RM address that tests send requests to directly.
    assertEquals("http://localhost:18088", cluster.get("activeRMUrl").getAsString());
    assertEquals("cluster1", send("GET", CLUSTER, null).json().getAsJsonObject().get("id")
        .getAsString());
    assertEquals(404, send("GET", ROOT + "/environments/dev/clusters/other", null).status);
  }

  @Test
  public void healthcheckReportsBothServicesRunning() throws Exception {
    JsonObject health = send("GET", CLUSTER + "/healthcheck", null).json().getAsJsonObject();
    assertEquals("RUNNING", health.get("configService").getAsString());
    assertEquals("RUNNING", health.get("resourceManager").getAsString());
  }

  @Test
  public void aConfigSetIsSetUpInEveryNamespace() throws Exception {
    // Sets up the same config set "shared" in two fresh namespaces; createNewConfig in the second
    // one is expected to return 1.
    ConfigServiceConnector connector = new ConfigServiceConnector();
    // A time-based namespace, so each run starts empty.
    String namespace = "ns" + System.currentTimeMillis();
    connector.setupConfigService(namespace, "shared");
    connector.setupConfigService(namespace + "b", "shared");
    assertEquals(1, connector.createNewConfig(namespace + "b", "shared", "config",
        new HashMap<String, String>(), false, ""));
  }

  @Test
  public void featureFlagsComeFromCpxPropertiesWithoutInvalidOnes() throws Exception {
    // Five invalid entries: "partial" has only a featureId, and "maybe" has a non-boolean
    // isEnabled. Neither may appear in the list.
    String[][] invalid = {{"partial", "featureId", "7"}, {"maybe", "featureId", "8"},
        {"maybe", "name", "m"}, {"maybe", "description", "d"}, {"maybe", "isEnabled", "maybe"}};
    for (String[] entry : invalid) {
      ComputeExperienceApp.properties.setProperty(
          "cpx.featureFlags." + entry[0] + "." + entry[1], entry[2]);
    }
    try {
      JsonArray flags = send("GET", RESOURCES + "/feature-flags", null).json().getAsJsonObject()
          .getAsJsonArray("FeatureFlags");
      // Only the two valid flags remain.
      assertEquals(flags.toString(), 2, flags.size());
      assertTrue(flags.toString(), flags.toString().contains("\"name\":\"schedulingRules\""));
      assertTrue(flags.toString(), flags.toString().contains("\"isEnabled\":false"));
    } finally {
      for (String[] entry : invalid) {
        ComputeExperienceApp.properties.remove("cpx.featureFlags." + entry[0] + "." + entry[1]);
      }
    }
  }

  @Test
  public void qmSettingsComeFromWebappProperties() throws Exception {
    // Exactly two settings, each named with the queuemanager_setting prefix.
    JsonArray settings = send("GET", RESOURCES + "/qmsettings", null).json().getAsJsonArray();
    assertEquals(2, settings.size());
    for (JsonElement setting : settings) {
      assertTrue(setting.getAsJsonObject().get("name").getAsString()
          .startsWith("queuemanager_setting"));
    }
    // Other webapp properties such as cm_servers_list must not be returned.
    assertFalse(settings.toString().contains("cm_servers_list"));
  }
}
