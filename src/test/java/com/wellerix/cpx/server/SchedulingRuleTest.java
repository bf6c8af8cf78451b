/*
 * Tests the server's scheduling rules: a rule names a saved queue config made with
 * PropertyConfigTest.create, plus a Quartz cron expression. The tests create, list, update and
 * delete rules over REST, check conflict detection, wait for rules to fire and change root.b on
 * the RM, and read the execution log and its history endpoint. Rules are found in the list by
 * display name, which carries a time suffix, and the entry found there gives the name and id that
 * later calls use. Each rule a test creates is deleted before that test returns.
 */
package com.wellerix.cpx.server;

import static com.wellerix.cpx.server.PropertyConfigTest.CM_QM;
import static com.wellerix.cpx.server.PropertyConfigTest.CONFIGS;
import static com.wellerix.cpx.server.PropertyConfigTest.body;
import static com.wellerix.cpx.server.PropertyConfigTest.create;
import static com.wellerix.cpx.server.SchedulerTest.QUEUES;
import static com.wellerix.cpx.server.SchedulerTest.capacities;
import static com.wellerix.cpx.server.SchedulerTest.rmQueue;
import static com.wellerix.cpx.server.ServerHarness.RESOURCES;
import static com.wellerix.cpx.server.ServerHarness.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cpx.server.ServerHarness.Reply;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduling rule jobs: REST, Quartz execution and the execution log.
 */
public class SchedulingRuleTest {
  private static final String RULES = RESOURCES + "/schedulingRules";
  /**
   * A path on this host's filesystem where rule outcomes are written; tests read the file and
   * rename it.
   */
  private static final Path EXECUTION_LOG =
      Paths.get("/var/log/yarn/queuemanager/quartz-execution.log");

  @BeforeClass
  public static void startServer() throws Exception {
    ServerHarness.start();
  }

  /**
   * Builds the JSON body for a rule, always enabled and with a fixed description.
   */
  private static String rule(String displayName, String configName, String cron) {
    return "{\"displayName\":\"" + displayName + "\",\"description\":\"moves capacity at night\","
        + "\"configName\":\"" + configName + "\",\"enabled\":true,\"cronSchedule\":\"" + cron
        + "\",\"message\":\"m\"}";
  }

  /** Creates a rule and returns its list entry. */
  private static JsonObject createRule(String displayName, String configName, String cron)
      throws Exception {
    // Creation answers 200; the entry is then read back from the list to get the fields the server
    // filled in.
    Reply created = send("POST", RULES, rule(displayName, configName, cron));
    assertEquals(created.toString(), 200, created.status);
    return listedRule(displayName);
  }

  /**
   * Scans the whole list and returns null when no rule has that display name, which the deletion
   * check relies on.
   */
  private static JsonObject listedRule(String displayName) throws Exception {
    for (JsonElement rule : send("GET", RULES, null).json().getAsJsonArray()) {
      if (rule.getAsJsonObject().get("displayName").getAsString().equals(displayName)) {
        return rule.getAsJsonObject();
      }
    }
    return null;
  }

  /** A cron firing once a day, this many seconds from now. */
  private static String cronIn(int seconds) {
    // Quartz fields run second, minute, hour, day, month, weekday. At 23:59:55, adding 12 seconds
    // gives "7 0 0 * * ?", which wraps past midnight.
    LocalTime time = LocalTime.now().plusSeconds(seconds);
    return time.getSecond() + " " + time.getMinute() + " " + time.getHour() + " * * ?";
  }

  private static String unique(String name) {
    // Adds a suffix of up to five digits so reruns do not reuse display names.
    return name + System.currentTimeMillis() % 100000;
  }

  @Test
  public void ruleIsCreatedListedFetchedUpdatedAndDeleted() throws Exception {
    String config = create(body("Rule Config", "50", "50", ""));
    String display = unique("Nightly");
    JsonObject rule = createRule(display, config, "0 0 1 * * ?");
    String name = rule.get("name").getAsString();
    assertTrue(rule.get("enabled").getAsBoolean());
    // The rule's name must appear in the queue manager's CM data.
    assertTrue(send("GET", CM_QM, null).body.contains(name));
    assertEquals(name, send("GET", RULES + "/" + rule.get("id").getAsInt(), null).json()
        .getAsJsonObject().get("name").getAsString());
    // A config used by a rule cannot be deleted (400); once the rule is gone, the same DELETE
    // answers 200.
    assertEquals(400, send("DELETE", CONFIGS + "/" + config, null).status);

    // Updates are addressed by the rule's name, not its id.
    Reply update = send("PUT", RULES + "/" + name, rule(display, config, "0 30 2 * * ?"));
    assertEquals(update.toString(), 200, update.status);
    assertEquals("0 30 2 * * ?", listedRule(display).get("cronSchedule").getAsString());

    Reply delete = send("DELETE", RULES + "/" + name, null);
    assertEquals(delete.toString(), 200, delete.status);
    assertNull(listedRule(display));
    assertFalse(send("GET", CM_QM, null).body.contains(name));
    assertEquals(200, send("DELETE", CONFIGS + "/" + config, null).status);
  }

  @Test
  public void conflictsAreFoundAndAccepted() throws Exception {
    String config = create(body("Conflict Config", "50", "50", ""));
    String first = createRule(unique("First"), config, "0 15 3 * * ?").get("name").getAsString();
    // The second rule shares the first one's 03:15 cron, so it is flagged hasConflicts and created
    // disabled.
    JsonObject second = createRule(unique("Second"), config, "0 15 3 * * ?");
    String secondName = second.get("name").getAsString();
    assertTrue(second.get("hasConflicts").getAsBoolean());
    assertFalse(second.get("enabled").getAsBoolean());

    long now = System.currentTimeMillis();
    // The window runs two days (2 × 86,400,000 ms) from now, so it holds at least one 03:15
    // firing.
    String conflicts = send("GET", RULES + "/conflicts/" + secondName + "?startTime=" + now
        + "&endTime=" + (now + 2 * 86_400_000L), null).body;
    assertTrue(conflicts, conflicts.contains("\"ruleName\":\"" + first + "\""));
    assertTrue(conflicts, conflicts.contains("3:15AM"));
    // Accepting the conflicts enables the rule.
    assertEquals(200, send("PUT", RULES + "/conflicts/" + secondName, null).status);
    assertTrue(listedRule(second.get("displayName").getAsString()).get("enabled").getAsBoolean());
    assertEquals("", send("GET", RULES + "/startupError", null).json().getAsJsonObject()
        .get("message").getAsString());

    assertEquals(200, send("DELETE", RULES + "/" + first, null).status);
    assertEquals(200, send("DELETE", RULES + "/" + secondName, null).status);
  }

  @Test
  public void rulesFireApplyTheirConfigAndAreLogged() throws Exception {
    String path = PropertyConfigTest.addChild("fx");
    // A config that targets the child queue, which is removed before this config's rule fires.
    String failing = PropertyConfigTest.childConfig("Gone", path);
    String applied = create(body("Fired", "45", "55", ""));
    String good = unique("Good");
    String bad = unique("Bad");
    // 12 and 14 seconds, so the good rule fires before the failing one, and the wait ends on the
    // failing rule's line.
    String goodName = createRule(good, applied, cronIn(12)).get("name").getAsString();
    String badName = createRule(bad, failing, cronIn(14)).get("name").getAsString();
    // The queue the failing config sets is gone when its rule fires.
    PropertyConfigTest.removeChild(path);

    String log = "";
    // Polls up to 60 times at 500 ms, about 30 seconds; the log file may not exist yet.
    for (int i = 0; i < 60 && !log.contains("failed for '" + bad + "'"); i++) {
      Thread.sleep(500);
      log = Files.exists(EXECUTION_LOG) ? new String(Files.readAllBytes(EXECUTION_LOG)) : "";
    }
    assertTrue(log, log.contains("Scheduling rule '" + good + "' executed successfully"));
    assertTrue(log, log.contains("Execution of scheduling rule failed for '" + bad + "'"));
    // The good rule's config set root.b to 45.
    assertEquals(45.0, rmQueue("root.b").get("capacity").getAsDouble(), 0.01);

    String today = LocalDate.now().toString();
    String history = send("GET", RULES + "/history?fromDate=" + today + "&toDate=" + today,
        null).body;
    assertTrue(history, history.contains("{\"ruleName\":\"" + good + "\",\"status\":\"SUCCESS\""));
    assertTrue(history, history.contains("\"status\":\"ERROR\""));
    // A fromDate later than toDate answers 416.
    assertEquals(416, send("GET", RULES + "/history?fromDate=" + today + "&toDate="
        + LocalDate.now().minusDays(1), null).status);
    File moved = new File(EXECUTION_LOG + ".moved");
    // With the log moved away, history answers 404; the finally block moves it back even if that
    // assertion fails.
    assertTrue(EXECUTION_LOG.toFile().renameTo(moved));
    try {
      assertEquals(404, send("GET", RULES + "/history", null).status);
    } finally {
      assertTrue(moved.renameTo(EXECUTION_LOG.toFile()));
    }

    assertEquals(200, send("DELETE", RULES + "/" + goodName, null).status);
    assertEquals(200, send("DELETE", RULES + "/" + badName, null).status);
    // Restores 50/50 after the fired config changed root.b.
    assertEquals(200, send("PUT", QUEUES + "root.b", capacities("50", "50")).status);
  }

  @Test
  public void aStartSchedulesTheEnabledRulesAgain() throws Exception {
    String config = create(body("Kept Config", "50", "50", ""));
    String display = unique("Kept");
    String name = createRule(display, config, "0 45 4 * * ?").get("name").getAsString();
    // A second server process runs from its own work directory on port 18082, through the
    // StartOptionsTest helpers.
    File dir = StartOptionsTest.workDir("rules");
    StartOptionsTest.write(dir, "conf/webapp.properties", "queuemanager_webapp_port", "18082");
    Process server = StartOptionsTest.startServer(dir, 18082);
    try {
      String log = StartOptionsTest.log(dir);
      // The fresh start must create a Quartz job for the enabled rule made above.
      assertTrue(log, log.contains("Created new Quartz Job for Scheduling Rule : " + display));
      // The start sets up the scheduler's config set in the config service, which an apply adds
      // versions to, before any request.
      assertTrue(log, log.contains("Config Set created: scheduler"));
    } finally {
      // Stops the extra process even when an assertion fails.
      StartOptionsTest.stop(server);
    }
    assertEquals(200, send("DELETE", RULES + "/" + name, null).status);
  }

  @Test
  public void invalidCronsAndMissingConfigsAreRefused() throws Exception {
    String config = create(body("Cron Config", "50", "50", ""));
    Reply cron = send("POST", RULES, rule("Bad Cron", config, "not a cron"));
    assertEquals(400, cron.status);
    // A malformed cron is refused with 400 before any rule is stored.
    assertTrue(cron.body.contains("Invalid cron schedule"));
    // A rule naming a config that does not exist is refused with 400.
    Reply missing = send("POST", RULES, rule("No Config", "Missing-12345678", "0 0 5 * * ?"));
    assertEquals(400, missing.status);
    assertTrue(missing.body.contains("does not exist"));
  }
}
