/*
 * Drives the property config endpoints through ServerHarness.send and checks the effects in the
 * RM, in the CM queue manager role config and in the configs list. Static builders assemble
 * RELATIVE config JSON, and helpers add and remove a child queue of root.b, create a config and
 * look one up by name. They reuse queue and state helpers from SchedulerTest. The apply test puts
 * the capacities back afterwards, and each test deletes the configs it made.
 */
package com.wellerix.cpx.server;

import static com.wellerix.cpx.server.SchedulerTest.QUEUES;
import static com.wellerix.cpx.server.SchedulerTest.SCHEDULER;
import static com.wellerix.cpx.server.SchedulerTest.capacities;
import static com.wellerix.cpx.server.SchedulerTest.rmQueue;
import static com.wellerix.cpx.server.SchedulerTest.state;
import static com.wellerix.cpx.server.ServerHarness.CM;
import static com.wellerix.cpx.server.ServerHarness.RESOURCES;
import static com.wellerix.cpx.server.ServerHarness.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cpx.server.ServerHarness.Reply;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The property config jobs, checked in the RM, the CM stand-in and the config service.
 */
public class PropertyConfigTest {
  static final String CONFIGS = RESOURCES + "/propertyConfigs";
  /**
   * The queue manager role config group in the CM. Its body is searched for config names to see
   * whether a config was stored there or removed.
   */
  static final String CM_QM = CM + "/queuemanager/roleConfigGroups/queuemanager-QUEUEMANAGER-BASE"
      + "/config";

  @BeforeClass
  public static void startServer() throws Exception {
    ServerHarness.start();
  }

  /** A RELATIVE config giving root.b and root.default these capacities. */
  static String body(String displayName, String b, String other, String configs) {
    // Example: body("Day Shift", "45", "55", "") gives partition default with root.b at 45 and
    // root.default at 55 percent. The configs text is spliced in raw before the closing brace, so
    // it must be empty or start with a comma.
    return "{\"mode\":\"RELATIVE\",\"displayName\":\"" + displayName + "\",\"message\":\"m\","
        + "\"partitions\":[{\"name\":\"default\",\"queues\":[" + queue("root.b", b) + ","
        + queue("root.default", other) + "]}]" + configs + "}";
  }

  static String queue(String path, String capacity) {
    // The queue name is the last path segment, so root.b.rv12345 gets the name rv12345.
    return "{\"name\":\"" + path.substring(path.lastIndexOf('.') + 1) + "\",\"queuePath\":\""
        + path + "\",\"capacity\":{\"percentage\":\"" + capacity + "\"},\"maxCapacity\":"
        + "{\"percentage\":\"100\"}}";
  }

  /** Adds a queue, the only child of root.b, and returns its path. */
  static String addChild(String prefix) throws Exception {
    // Example: prefix rv with a clock ending in 12345 gives root.b.rv12345; the suffix keeps up to
    // five digits, so repeated runs use different names. As the only child, the queue takes all of
    // root.b with capacity 100.
    String path = "root.b." + prefix + System.currentTimeMillis() % 100000;
    assertEquals(201, send("POST", QUEUES + "root.b", "{\"queuePath\":\"" + path
        + "\",\"capacity\":\"100\",\"maximum-capacity\":\"100\"}").status);
    return path;
  }

  /** Removes the only child of root.b: the RM removes it with root.b stopped. */
  static void removeChild(String path) throws Exception {
    // root.b is stopped before the delete and restarted after it, and the RM answers the delete
    // with 202.
    assertEquals(200, send("PUT", QUEUES + "root.b", state("STOPPED")).status);
    assertEquals(202, send("DELETE", QUEUES + path, null).status);
    assertEquals(200, send("PUT", QUEUES + "root.b", state("RUNNING")).status);
  }

  /** Creates a config giving that child of root.b all of it, and returns its name. */
  static String childConfig(String displayName, String path) throws Exception {
    return create("{\"mode\":\"RELATIVE\",\"displayName\":\"" + displayName + "\","
        + "\"message\":\"\",\"partitions\":[{\"name\":\"default\",\"queues\":["
        + queue(path, "100") + "]}]}");
  }

  /** Creates a config and returns its name. */
  static String create(String body) throws Exception {
    // A 200 is required even for configs that YARN refuses; the refusal shows only in the body, as
    // the last test checks.
    Reply created = send("POST", CONFIGS, body);
    assertEquals(created.toString(), 200, created.status);
    return created.json().getAsJsonObject().get("configName").getAsString();
  }

  /** The entry of the config list with that name, or null. */
  static JsonObject listed(String name) throws Exception {
    // Scans the whole list on every call; a name found nowhere gives null.
    for (JsonElement config : send("GET", CONFIGS, null).json().getAsJsonObject()
        .getAsJsonArray("propertyConfigs")) {
      if (config.getAsJsonObject().get("configName").getAsString().equals(name)) {
        return config.getAsJsonObject();
      }
    }
    return null;
  }

  @Test
  public void configIsCreatedListedFetchedUpdatedAndDeleted() throws Exception {
    String name = create(body("Day Shift", "45", "55",
        ",\"configs\":[{\"name\":\"yarn.scheduler.capacity.maximum-applications\","
            + "\"value\":\"11000\"}]"));
    // The name starts with the display name without its space, followed by a dash.
    assertTrue(name.startsWith("DayShift-"));
    JsonObject entry = listed(name);
    assertTrue(entry.get("valid").getAsBoolean());
    assertEquals("RELATIVE", entry.get("mode").getAsString());
    assertEquals("Day Shift", entry.get("displayName").getAsString());
    // Creating a config writes its name into the CM role config, and deleting it takes the name
    // out again.
    assertTrue(send("GET", CM_QM, null).body.contains(name));
    // Fetching uses the id, while updating and deleting use the name.
    String id = entry.get("id").getAsString();
    String fetched = send("GET", CONFIGS + "/" + id, null).body;
    assertTrue(fetched, fetched.contains("\"queuePath\":\"root.b\",\"capacity\":{\"percentage\":\"45\""));
    assertTrue(fetched, fetched.contains("\"value\":\"11000\""));

    Reply update = send("PUT", CONFIGS + "/" + name, body("Day Shift", "40", "60", ""));
    assertEquals(update.toString(), 200, update.status);
    assertTrue(send("GET", CONFIGS + "/" + id, null).body
        .contains("\"queuePath\":\"root.b\",\"capacity\":{\"percentage\":\"40\""));

    Reply delete = send("DELETE", CONFIGS + "/" + name, null);
    assertEquals(delete.toString(), 200, delete.status);
    assertEquals(null, listed(name));
    assertFalse(send("GET", CM_QM, null).body.contains(name));
    assertEquals(404, send("GET", CONFIGS + "/" + id, null).status);
  }

  @Test
  public void configOfGlobalConfigsOnlyIsCreatedAndApplied() throws Exception {
    // A config may carry only global configs, with no partitions, and still be valid and
    // applicable.
    String name = create("{\"mode\":\"RELATIVE\",\"displayName\":\"Globals\",\"message\":\"m\","
        + "\"configs\":[{\"name\":\"yarn.scheduler.capacity.maximum-applications\","
        + "\"value\":\"10500\"}]}");
    assertTrue(listed(name).get("valid").getAsBoolean());
    Reply apply = send("POST", CONFIGS + "/apply/" + name, null);
    assertEquals(apply.toString(), 200, apply.status);
    assertEquals("10500", SchedulerTest.rmConf().get("yarn.scheduler.capacity.maximum-applications"));
    assertEquals(200, send("DELETE", CONFIGS + "/" + name, null).status);
  }

  @Test
  public void applyChangesTheRmAndRecordsASchedulerVersion() throws Exception {
    String name = create(body("Apply Now", "35", "65", ""));
    Reply apply = send("POST", CONFIGS + "/apply/" + name, null);
    assertEquals(apply.toString(), 200, apply.status);
    assertEquals(35.0, rmQueue("root.b").get("capacity").getAsDouble(), 0.01);
    assertEquals(65.0, rmQueue("root.default").get("capacity").getAsDouble(), 0.01);
    // Applying records a scheduler version whose message names the config; that version is read
    // here as the newest one.
    assertTrue(send("GET", SCHEDULER + "/versions?limit=1&offset=0", null).body
        .contains("Applying property configuration " + name));
    // Restores the capacities through root.b, so later tests do not start from 35 and 65.
    assertEquals(200, send("PUT", QUEUES + "root.b", capacities("50", "50")).status);
    assertEquals(200, send("DELETE", CONFIGS + "/" + name, null).status);
  }

  @Test
  public void revalidationInvalidatesAConfigThatNoLongerFits() throws Exception {
    String path = addChild("rv");
    // The config gives the new child all of root.b, so it stays valid only while the child exists.
    String name = childConfig("Child", path);
    assertTrue(listed(name).get("valid").getAsBoolean());
    String rules = RESOURCES + "/schedulingRules";
    // A disabled rule of the same config, made first, does not keep the enabled one running.
    assertEquals(200, send("POST", rules, "{\"displayName\":\"Off" + name.substring(6)
        + "\",\"configName\":\"" + name + "\",\"enabled\":false,\"cronSchedule\":"
        + "\"0 20 5 * * ?\"}").status);
    // name.substring(6) drops the six characters of "Child-", so each rule's display name carries
    // the config's own suffix.
    assertEquals(200, send("POST", rules, "{\"displayName\":\"Uses" + name.substring(6)
        + "\",\"configName\":\"" + name + "\",\"enabled\":true,\"cronSchedule\":"
        + "\"0 10 5 * * ?\"}").status);
    // Removing the child leaves the config referring to a queue the RM no longer has.
    removeChild(path);

    // Enabling marks revalidation as required, and the PUT that follows starts it in the
    // background, answered with 202.
    assertEquals(200, send("PUT", CONFIGS + "/revalidation/enable", null).status);
    assertTrue(send("GET", CONFIGS + "/revalidation", null).json().getAsJsonObject()
        .get("revalidationRequired").getAsBoolean());
    assertEquals(202, send("PUT", CONFIGS + "/revalidation", null).status);
    JsonObject state = null;
    // Polls up to 60 times, 500 ms apart, for about 30 seconds in all, until neither flag is set.
    // On timeout, state keeps the last reply and the checks below fail.
    for (int i = 0; i < 60; i++) {
      state = send("GET", CONFIGS + "/revalidation", null).json().getAsJsonObject();
      if (!state.get("revalidationRequired").getAsBoolean()
          && !state.get("revalidationInProgress").getAsBoolean()) {
        break;
      }
      Thread.sleep(500);
    }
    assertEquals("", state.get("revalidationError").getAsString());
    // The config no longer fits, so it is marked invalid, and its revalidating flag is cleared.
    assertFalse(listed(name).get("valid").getAsBoolean());
    assertFalse(listed(name).get("revalidating").getAsBoolean());
    int seen = 0;
    // Both rules of the config, the one made disabled and the one made enabled, must now be
    // disabled; each is deleted and counted.
    for (JsonElement listedRule : send("GET", rules, null).json().getAsJsonArray()) {
      JsonObject rule = listedRule.getAsJsonObject();
      if (rule.get("configName").getAsString().equals(name)) {
        assertFalse(rule.toString(), rule.get("enabled").getAsBoolean());
        assertEquals(200, send("DELETE", rules + "/" + rule.get("name").getAsString(), null).status);
        seen++;
      }
    }
    assertEquals(2, seen);
    assertEquals(200, send("PUT", CONFIGS + "/revalidation/reset", null).status);
    assertEquals(200, send("DELETE", CONFIGS + "/" + name, null).status);
  }

  @Test
  public void requestsAreCheckedAndYarnRefusalIsKept() throws Exception {
    // A body without mode and a body without displayName are each refused with 400.
    String noMode = body("No Mode", "50", "50", "").replace("\"mode\":\"RELATIVE\",", "");
    assertEquals(400, send("POST", CONFIGS, noMode).status);
    String noName = body("x", "50", "50", "").replace("\"displayName\":\"x\",", "");
    assertEquals(400, send("POST", CONFIGS, noName).status);
    // In RELATIVE mode a fractional percentage such as 45.5 is refused as non-numeric.
    Reply fraction = send("POST", CONFIGS, body("Fraction", "45.5", "54.5", ""));
    assertEquals(400, fraction.status);
    assertTrue(fraction.body.contains("non-numeric for RELATIVE mode"));
    // Deleting an unknown name answers 400, not 404.
    assertEquals(400, send("DELETE", CONFIGS + "/Unknown-12345678", null).status);

    // The capacities here sum to 90. The config is still stored and answered with 200, the refusal
    // text is in the body, and the stored config is listed as invalid.
    Reply refused = send("POST", CONFIGS, body("Too Small", "30", "60", ""));
    assertEquals(200, refused.status);
    assertTrue(refused.body, refused.body.contains("Illegal capacity sum"));
    String name = refused.json().getAsJsonObject().get("configName").getAsString();
    assertNotNull(listed(name));
    assertFalse(listed(name).get("valid").getAsBoolean());
    assertEquals(200, send("DELETE", CONFIGS + "/" + name, null).status);
  }
}
