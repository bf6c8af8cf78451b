/*
 * Exercises the server's scheduler REST resources end to end: each test sends a request to the
 * server through ServerHarness.send, then reads back the ResourceManager's scheduler-conf or
 * scheduler tree, and sometimes the CM role config, to check that a change arrived or that a
 * refused one left nothing behind. Several tests put root.b back to 50/50 or RUNNING after
 * changing it. Tests that add node labels clear and remove them in finally blocks. The helpers
 * rmConf, rmQueue, capacities and state build bodies and read results, and other test classes in
 * the package reuse them. Every request needs ServerHarness.start to have run first.
 */
package com.wellerix.cpx.server;

import static com.wellerix.cpx.server.ServerHarness.CM;
import static com.wellerix.cpx.server.ServerHarness.RESOURCES;
import static com.wellerix.cpx.server.ServerHarness.RM;
import static com.wellerix.cpx.server.ServerHarness.RM_ADMIN;
import static com.wellerix.cpx.server.ServerHarness.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cpx.server.ServerHarness.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduler jobs, each checked on the RM's side; the queues root.default and root.b are kept
 * at 50/50 and RUNNING between tests.
 */
public class SchedulerTest {
  static final String SCHEDULER = RESOURCES + "/scheduler";
  /**
   * QUEUES covers the default partition only and is used with a queue path appended, as in QUEUES
   * + "root.b"; with nothing appended it lists every queue.
   */
  static final String QUEUES = SCHEDULER + "/partitions/default/queues/";
  /**
   * Tests compare this CM body before and after a refused change to show that nothing was written
   * to CM.
   */
  static final String CM_YARN = CM + "/yarn/roleConfigGroups/yarn-RESOURCEMANAGER-BASE/config";
  /**
   * A global scheduler key that the config, batch and version tests change and then look for.
   */
  private static final String MAX_APPS = "yarn.scheduler.capacity.maximum-applications";
  /** RM body giving root.b a node label (1) with labels (2) and capacity (3), more queues (4). */
  private static final String LABEL_ROOT_B = "{\"update-queue\":[{\"queue-name\":\"root.b\","
      + "\"params\":{\"entry\":[{\"key\":\"accessible-node-labels\",\"value\":\"%2$s\"},"
      + "{\"key\":\"accessible-node-labels.%1$s.capacity\",\"value\":\"%3$s\"}]}}%4$s]}";

  /**
   * ServerHarness.start keeps a started flag, so calls from other test classes in the same JVM
   * return without starting a second server.
   */
  @BeforeClass
  public static void startServer() throws Exception {
    ServerHarness.start();
  }

  /**
   * Flattens the RM's "property" array into a name-to-value map; if a name occurs twice, the later
   * value overwrites the earlier one.
   */
  static Map<String, String> rmConf() throws Exception {
    Map<String, String> conf = new HashMap<>();
    // RM_ADMIN adds user.name=yarn to the query, so the call is made as the yarn user.
    for (JsonElement property : send("GET", RM + "/scheduler-conf" + RM_ADMIN, null).json()
        .getAsJsonObject().getAsJsonArray("property")) {
      conf.put(property.getAsJsonObject().get("name").getAsString(),
          property.getAsJsonObject().get("value").getAsString());
    }
    return conf;
  }

  /** The queue of the RM's scheduler tree with that path, or null. */
  static JsonObject rmQueue(String path) throws Exception {
    // Starts at schedulerInfo, the top of the tree, which carries no queuePath field; findQueue
    // treats that node as "root".
    return findQueue(send("GET", RM + "/scheduler", null).json().getAsJsonObject()
        .getAsJsonObject("scheduler").getAsJsonObject("schedulerInfo"), path);
  }

  /**
   * Depth-first search that returns the first node whose queuePath equals path exactly. For
   * example, "root.b" is checked against root, then root.default (no children), then root.b. It
   * returns null if the whole tree has no match.
   */
  private static JsonObject findQueue(JsonObject queue, String path) {
    // The default is what lets rmQueue("root") find the top node, which has no queuePath field.
    String queuePath = queue.has("queuePath") ? queue.get("queuePath").getAsString() : "root";
    if (queuePath.equals(path)) {
      return queue;
    }
    // A leaf has no object-valued "queues" field, so the branch ends there instead of failing on a
    // missing array.
    if (queue.has("queues") && queue.get("queues").isJsonObject()) {
      for (JsonElement child : queue.getAsJsonObject("queues").getAsJsonArray("queue")) {
        JsonObject found = findQueue(child.getAsJsonObject(), path);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * The two values must sum to 100: for example, "40" and "60" are accepted, while "30" and "60"
   * are refused as an illegal sum in refusedChangesLeaveCmAndTheRmAlone.
   */
  static String capacities(String b, String other) {
    return "{\"properties\":[{\"name\":\"capacity\",\"value\":\"" + b + "\"}],\"siblingCapacities\":"
        + "[{\"queuePath\":\"root.default\",\"queueName\":\"default\",\"capacity\":\"" + other
        + "\"}]}";
  }

  /**
   * The server accepts "STOPPED" and "RUNNING" here; a value such as "PAUSED" gets a 400.
   */
  static String state(String value) {
    return "{\"properties\":[{\"name\":\"state\",\"value\":\"" + value + "\"}]}";
  }

  /**
   * Lets a test check that one change adds exactly one version.
   */
  private static int totalVersions() throws Exception {
    return send("GET", SCHEDULER + "/versions", null).json().getAsJsonObject()
        .get("totalVersions").getAsInt();
  }

  @Test
  public void globalConfigsAreReadAndChangedEverywhere() throws Exception {
    // Read before the PUT so the count can be compared afterwards.
    int versions = totalVersions();
    // Gives a value from 10000 to 14999 that changes between runs, so finding it shows this run
    // wrote it; a remainder of 3217 gives "13217".
    String value = String.valueOf(10000 + System.currentTimeMillis() % 5000);
    Reply put = send("PUT", SCHEDULER + "/configs", "{\"configs\":[{\"name\":\"" + MAX_APPS
        + "\",\"value\":\"" + value + "\"}],\"message\":\"max apps\"}");
    assertEquals(put.toString(), 200, put.status);
    Map<String, String> conf = rmConf();
    assertEquals(value, conf.get(MAX_APPS));
    // The server's own config listing must report the value the RM now holds.
    assertTrue(send("GET", SCHEDULER + "/configs", null).body
        .contains("{\"name\":\"" + MAX_APPS + "\",\"value\":\"" + value + "\"}"));
    // CM holds the XML with the same mutation version as the RM; the config service a version.
    String cm = send("GET", CM_YARN, null).body;
    // The same value must appear in the XML kept by CM.
    assertTrue(cm.contains("<value>" + value + "</value>"));
    assertTrue(cm.contains(conf.get("yarn.webservice.mutation-api.version")));
    // A single PUT must add exactly one version.
    assertEquals(versions + 1, totalVersions());
  }

  @Test
  public void partitionsAndQueuesAreListed() throws Exception {
    // The status is not checked, so a label left over from an earlier run does not fail the test.
    send("POST", RM + "/add-node-labels" + RM_ADMIN, "{\"nodeLabelInfo\":[{\"name\":\"sched_p\"}]}");
    // Gives root.b access to sched_p at capacity 100 and adds no further queues.
    assertEquals(200, send("PUT", RM + "/scheduler-conf" + RM_ADMIN,
        String.format(LABEL_ROOT_B, "sched_p", "sched_p", "100", "")).status);
    // A running application uses root in the default partition only.
    String app = send("POST", RM + "/apps/new-application" + RM_ADMIN, "").json().getAsJsonObject()
        .get("application-id").getAsString();
    // The RM answers 202 for an accepted submission; the "sleep 60" command keeps the application
    // running while usage is read.
    assertEquals(202, send("POST", RM + "/apps" + RM_ADMIN, "{\"application-id\":\"" + app
        + "\",\"queue\":\"default\",\"am-container-spec\":{\"commands\":{\"command\":"
        + "\"sleep 60\"}},\"resource\":{\"memory\":1024,\"vCores\":1}}").status);
    try {
      String partitions = send("GET", SCHEDULER + "/partitions", null).body;
      assertTrue(partitions, partitions.contains("\"name\":\"default\""));
      assertTrue(partitions, partitions.contains("\"name\":\"sched_p\""));
      // Polls up to 60 times at 500 ms, about 30 seconds, until the RM reports non-zero usage on
      // root.
      for (int i = 0; i < 60 && rmQueue("root").get("usedCapacity").getAsDouble() == 0; i++) {
        Thread.sleep(500);
      }
      double used = rmQueue("root").get("usedCapacity").getAsDouble();
      assertTrue(used > 0);
      // The server's usage percentage for root in the default partition must match the RM's figure
      // within 0.01.
      assertEquals(used, send("GET", QUEUES + "root", null).json().getAsJsonObject()
          .getAsJsonObject("usedCapacity").get("percentage").getAsDouble(), 0.01);
      // The application ran in the default partition, so the labelled partition must show no
      // usage.
      assertEquals(0.0, send("GET", SCHEDULER + "/partitions/sched_p/queues/root", null).json()
          .getAsJsonObject().getAsJsonObject("usedCapacity").get("percentage").getAsDouble(), 0.01);
    } finally {
      // Kills the application, then clears root.b's label settings with empty strings before
      // removing the label itself.
      send("PUT", RM + "/apps/" + app + "/state" + RM_ADMIN, "{\"state\":\"KILLED\"}");
      assertEquals(200, send("PUT", RM + "/scheduler-conf" + RM_ADMIN,
          String.format(LABEL_ROOT_B, "sched_p", "", "", "")).status);
      send("POST", RM + "/remove-node-labels" + RM_ADMIN + "&labels=sched_p", "");
    }
    String queues = send("GET", QUEUES, null).body;
    assertTrue(queues.contains("\"queuePath\":\"root.default\""));
    assertTrue(queues.contains("\"queuePath\":\"root.b\""));
    JsonObject b = send("GET", QUEUES + "root.b", null).json().getAsJsonObject();
    // Capacity is compared as the string "50.0", so this relies on root.b being back at 50.
    assertEquals("50.0", b.getAsJsonObject("capacity").get("percentage").getAsString());
    assertEquals("root", b.get("parentQueueName").getAsString());
    // Both an unknown queue and an unknown partition answer 404.
    assertEquals(404, send("GET", QUEUES + "root.none", null).status);
    assertEquals(404, send("GET", SCHEDULER + "/partitions/none/queues", null).status);
  }

  @Test
  public void queueCapacityAndStateAreChanged() throws Exception {
    // The reply's toString puts the status and body into the failure message.
    Reply put = send("PUT", QUEUES + "root.b", capacities("40", "60"));
    assertEquals(put.toString(), 200, put.status);
    assertEquals(40.0, rmQueue("root.b").get("capacity").getAsDouble(), 0.01);
    assertEquals(60.0, rmQueue("root.default").get("capacity").getAsDouble(), 0.01);
    // Puts the queues back to 50/50 for the other tests.
    assertEquals(200, send("PUT", QUEUES + "root.b", capacities("50", "50")).status);

    // Stops root.b and starts it again, checking the RM's state after each step, so the queue ends
    // RUNNING.
    assertEquals(200, send("PUT", QUEUES + "root.b", state("STOPPED")).status);
    assertEquals("STOPPED", rmQueue("root.b").get("state").getAsString());
    assertEquals(200, send("PUT", QUEUES + "root.b", state("RUNNING")).status);
    assertEquals("RUNNING", rmQueue("root.b").get("state").getAsString());
  }

  @Test
  public void queuesAreAddedUnderALeafAndAParentThenDeleted() throws Exception {
    // A millisecond remainder of 4821 gives root.b.t4821, and the second queue becomes
    // root.b.t4821x.
    String first = "root.b.t" + System.currentTimeMillis() % 100000;
    String second = first + "x";
    // substring(7) drops "root.b.", which leaves a queueName such as "t4821".
    Reply leaf = send("POST", QUEUES + "root.b", "{\"queuePath\":\"" + first + "\",\"queueName\":\""
        + first.substring(7) + "\",\"capacity\":\"100\",\"maximum-capacity\":\"100\"}");
    // Adding a child at capacity 100 turns the leaf root.b into a parent.
    assertEquals(leaf.toString(), 201, leaf.status);
    assertNotNull(rmQueue(first));
    // root.b must still be RUNNING after it gains a child.
    assertEquals("RUNNING", rmQueue("root.b").get("state").getAsString());
    // The new queue starts at capacity 0 while its sibling stays at 100, so the children still sum
    // to 100.
    Reply parent = send("POST", QUEUES + "root.b", "{\"queuePath\":\"" + second
        + "\",\"queueName\":\"" + second.substring(7) + "\",\"capacity\":\"0\","
        + "\"maximum-capacity\":\"100\",\"siblingCapacities\":[{\"queuePath\":\"" + first
        + "\",\"capacity\":\"100\"}]}");
    assertEquals(parent.toString(), 201, parent.status);
    assertNotNull(rmQueue(second));

    // The RM removes stopped queues only; the last child goes with its parent stopped.
    assertEquals(200, send("PUT", QUEUES + second, state("STOPPED")).status);
    // The deletion answers 202, and the message query parameter travels with it.
    Reply delete = send("DELETE", QUEUES + second + "?message=gone", null);
    assertEquals(delete.toString(), 202, delete.status);
    assertNull(rmQueue(second));
    // first is now the only child, so root.b is stopped, first is deleted, and root.b is
    // restarted; the queue then ends as a RUNNING leaf again.
    assertEquals(200, send("PUT", QUEUES + "root.b", state("STOPPED")).status);
    assertEquals(202, send("DELETE", QUEUES + first, null).status);
    assertEquals(200, send("PUT", QUEUES + "root.b", state("RUNNING")).status);
    assertNull(rmQueue(first));
  }

  /**
   * Builds one queueProperties item for the default partition that sets capacity and
   * maximum-capacity on path and one sibling's capacity.
   */
  private static String batchEntry(String path, String capacity, String max, String sibling,
      String siblingCapacity) {
    return "{\"partitionName\":\"default\",\"queuePath\":\"" + path + "\",\"properties\":["
        + "{\"name\":\"capacity\",\"value\":\"" + capacity + "\"},{\"name\":"
        + "\"maximum-capacity\",\"value\":\"" + max + "\"}],\"siblingCapacities\":[{"
        + "\"queuePath\":\"" + sibling + "\",\"capacity\":\"" + siblingCapacity + "\"}]}";
  }

  @Test
  public void batchChangesTwoQueuesAndAGlobalConfig() throws Exception {
    // One request changes root.b to 30 with a maximum of 80, root.default to 70, and MAX_APPS to
    // 12000.
    Reply batch = send("PUT", SCHEDULER + "/batch", "{\"queueProperties\":["
        + batchEntry("root.b", "30", "80", "root.default", "70") + "],\"configs\":[{\"name\":\""
        + MAX_APPS + "\",\"value\":\"12000\"}],\"message\":\"batch\"}");
    assertEquals(batch.toString(), 200, batch.status);
    assertEquals(30.0, rmQueue("root.b").get("capacity").getAsDouble(), 0.01);
    assertEquals(80.0, rmQueue("root.b").get("maxCapacity").getAsDouble(), 0.01);
    assertEquals(70.0, rmQueue("root.default").get("capacity").getAsDouble(), 0.01);
    assertEquals("12000", rmConf().get(MAX_APPS));
    // Restores 50/100/50; MAX_APPS is left at 12000.
    assertEquals(200, send("PUT", SCHEDULER + "/batch", "{\"queueProperties\":["
        + batchEntry("root.b", "50", "100", "root.default", "50") + "]}").status);
  }

  @Test
  public void versionsArePagedAndCarryTheirData() throws Exception {
    // A state PUT before paging, so that the newest version's data is expected to name root.b.
    assertEquals(200, send("PUT", QUEUES + "root.b", state("RUNNING")).status);
    JsonObject page = send("GET", SCHEDULER + "/versions?limit=2&offset=0", null).json()
        .getAsJsonObject();
    JsonArray versions = page.getAsJsonArray("versions");
    assertEquals(2, versions.size());
    // Versions come newest first. If totalVersions is 17, the first id is 17 and offset 1 gives id
    // 16.
    int newest = versions.get(0).getAsJsonObject().get("id").getAsInt();
    assertTrue(versions.get(0).getAsJsonObject().get("current").getAsBoolean());
    assertEquals(page.get("totalVersions").getAsInt(), newest);
    JsonObject second = send("GET", SCHEDULER + "/versions?limit=1&offset=1", null).json()
        .getAsJsonObject().getAsJsonArray("versions").get(0).getAsJsonObject();
    assertEquals(newest - 1, second.get("id").getAsInt());
    assertEquals(newest, send("GET", SCHEDULER + "/versions/" + newest, null).json()
        .getAsJsonObject().get("id").getAsInt());
    String data = send("GET", SCHEDULER + "/versions/" + newest + "/versionData", null).body;
    assertTrue(data, data.contains("\"queuePath\":\"root.b\""));
    // A version's data holds the global configs as well as the queue properties.
    assertTrue(data, data.contains(MAX_APPS));
    assertEquals(404, send("GET", SCHEDULER + "/versions/99999", null).status);
  }

  @Test
  public void propertyDescriptionsComeFromTheCsvFiles() throws Exception {
    JsonArray queueProperties = send("GET", SCHEDULER + "/queueConfigProperties", null).json()
        .getAsJsonObject().getAsJsonArray("queueConfigProperties");
    // The list must name user-limit-factor and must not expose any schedulerPropName field.
    assertTrue(queueProperties.toString().contains("\"name\":\"user-limit-factor\""));
    assertFalse(queueProperties.toString().contains("schedulerPropName"));
    JsonArray schedulerProperties = send("GET", SCHEDULER + "/schedulerConfigsInfo", null).json()
        .getAsJsonObject().getAsJsonArray("schedulerConfigsInfo");
    assertTrue(schedulerProperties.toString().contains("\"name\":\"" + MAX_APPS + "\""));
  }

  @Test
  public void stateHoldsPartitionsAndConfigs() throws Exception {
    JsonObject state = send("GET", SCHEDULER + "/state", null).json().getAsJsonObject();
    assertTrue(state.getAsJsonArray("partitions").toString().contains("\"queuePath\":\"root.b\""));
    assertTrue(state.getAsJsonArray("configs").toString().contains(MAX_APPS));
  }

  @Test
  public void safemodeIsNotAllowedAndOptionsAnswers() throws Exception {
    // Safemode answers 405 to both GET and PUT, while OPTIONS on a queue answers 200.
    assertEquals(405, send("GET", SCHEDULER + "/safemode", null).status);
    assertEquals(405, send("PUT", SCHEDULER + "/safemode", "").status);
    assertEquals(200, send("OPTIONS", QUEUES + "root.b", null).status);
  }

  @Test
  public void aStateChangeInALabelledPartitionIsValidatedAsSent() throws Exception {
    // Queue paths for the sched_lp partition.
    String labelQueues = SCHEDULER + "/partitions/sched_lp/queues/";
    send("POST", RM + "/add-node-labels" + RM_ADMIN, "{\"nodeLabelInfo\":[{\"name\":\"sched_lp\"}]}");
    String child = PropertyConfigTest.addChild("lp");
    // Gives root.b access to sched_lp at 100 and appends an update that gives the child a capacity
    // of 100 in that label.
    assertEquals(200, send("PUT", RM + "/scheduler-conf" + RM_ADMIN, String.format(LABEL_ROOT_B,
        "sched_lp", "sched_lp", "100", ",{\"queue-name\":\"" + child + "\",\"params\":{\"entry\":[{\"key\":"
        + "\"accessible-node-labels.sched_lp.capacity\",\"value\":\"100\"}]}}")).status);
    try {
      assertEquals(200, send("PUT", QUEUES + "root.b", state("STOPPED")).status);
      // Snapshot of CM taken after root.b is stopped, to compare after the refused request.
      String cm = send("GET", CM_YARN, null).body;
      // The RM refuses a running child under a stopped parent: the validation must say so.
      Reply running = send("PUT", labelQueues + child, state("RUNNING"));
      assertEquals(running.toString(), 400, running.status);
      assertTrue(running.body, running.body.contains("Validation failed"));
      // The refused change must not alter CM.
      assertEquals(cm, send("GET", CM_YARN, null).body);
    } finally {
      PropertyConfigTest.removeChild(child);
      assertEquals(200, send("PUT", RM + "/scheduler-conf" + RM_ADMIN,
          String.format(LABEL_ROOT_B, "sched_lp", "", "", "")).status);
      send("POST", RM + "/remove-node-labels" + RM_ADMIN + "&labels=sched_lp", "");
    }
  }

  @Test
  public void refusedChangesLeaveCmAndTheRmAlone() throws Exception {
    String cm = send("GET", CM_YARN, null).body;
    // 30 + 60 = 90, so the server refuses the request with "Illegal capacity sum".
    Reply sum = send("PUT", QUEUES + "root.b", capacities("30", "60"));
    assertEquals(400, sum.status);
    assertTrue(sum.body, sum.body.contains("Illegal capacity sum"));
    Reply invalidState = send("PUT", QUEUES + "root.b", state("PAUSED"));
    assertEquals(400, invalidState.status);
    assertTrue(invalidState.body.contains("Incorrect state value"));
    // Neither refusal may reach CM or the RM, so root.b stays at 50.
    assertEquals(cm, send("GET", CM_YARN, null).body);
    assertEquals(50.0, rmQueue("root.b").get("capacity").getAsDouble(), 0.01);
  }
}
