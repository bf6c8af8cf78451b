/*
 * Drives the server's node label endpoints over HTTP through ServerHarness.send and checks each
 * effect by querying the RM's REST endpoints directly. Tests create labels prefixed nltest, and
 * the After method deletes every such label from the RM, so each test starts without them whatever
 * an earlier test left behind. Helpers turn the RM's replies into plain maps and lists; asArray
 * covers replies that give a single object where several would come as an array.
 */
package com.wellerix.cpx.server;

import static com.wellerix.cpx.server.ServerHarness.RESOURCES;
import static com.wellerix.cpx.server.ServerHarness.RM;
import static com.wellerix.cpx.server.ServerHarness.RM_ADMIN;
import static com.wellerix.cpx.server.ServerHarness.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node label jobs through the running server, each checked on the RM's side.
 */
public class NodeLabelTest {
  private static final String LABELS = RESOURCES + "/node-labels";
  /**
   * Both node ids must be registered with the RM and carry no label when a test starts, as
   * nodeIsAssignedToALabelAndUnassigned checks.
   */
  private static final String NODE1 = "localhost:18041";
  private static final String NODE2 = "localhost:18051";

  @BeforeClass
  public static void startServer() throws Exception {
    ServerHarness.start();
  }

  /**
   * Leaves the RM without the test's labels; removing a label also drops its node mappings.
   */
  @After
  public void removeTestLabelsFromRm() throws Exception {
    for (String label : labelsInRm().keySet()) {
      // Only labels with the nltest prefix are removed, so labels the RM already had stay. The
      // label goes after RM_ADMIN as one more query parameter.
      if (label.startsWith("nltest")) {
        send("POST", RM + "/remove-node-labels" + RM_ADMIN + "&labels=" + label, "");
      }
    }
  }

  @Test
  public void labelsAreAddedListedAndDeleted() throws Exception {
    ServerHarness.Reply added = send("POST", LABELS, "{\"nodeLabelInfo\":["
        + "{\"name\":\"nltest1\",\"exclusivity\":true},{\"name\":\"nltest2\",\"exclusivity\":false}]}");
    assertEquals(added.toString(), 201, added.status);
    Map<String, String> inRm = labelsInRm();
    // Compared as strings, because labelsInRm stores exclusivity through getAsString.
    assertEquals("true", inRm.get("nltest1"));
    assertEquals("false", inRm.get("nltest2"));

    Map<String, JsonObject> listed = new HashMap<>();
    for (JsonElement label : send("GET", LABELS, null).json().getAsJsonObject()
        .getAsJsonArray("nodeLabelInfo")) {
      listed.put(label.getAsJsonObject().get("name").getAsString(), label.getAsJsonObject());
    }
    assertEquals("true", listed.get("nltest1").get("exclusivity").getAsString());
    assertEquals("false", listed.get("nltest2").get("exclusivity").getAsString());
    // A label with no mapped node still lists a nodes array, here of size zero.
    assertEquals(0, listed.get("nltest2").getAsJsonArray("nodes").size());

    // Several labels are deleted in one call by repeating the labels query parameter.
    ServerHarness.Reply deleted = send("DELETE", LABELS + "?labels=nltest1&labels=nltest2", null);
    assertEquals(deleted.toString(), 200, deleted.status);
    inRm = labelsInRm();
    assertFalse(inRm.containsKey("nltest1"));
    assertFalse(inRm.containsKey("nltest2"));
  }

  @Test
  public void nodeIsAssignedToALabelAndUnassigned() throws Exception {
    assertEquals(201, send("POST", LABELS,
        "{\"nodeLabelInfo\":[{\"name\":\"nltest1\",\"exclusivity\":true}]}").status);
    List<String> unassigned = unassignedNodes();
    assertTrue(unassigned.toString(), unassigned.contains(NODE1) && unassigned.contains(NODE2));

    // Mapping a node takes a nodeToLabels list of node ids, each with its label names.
    ServerHarness.Reply assigned = send("PUT", LABELS,
        "{\"nodeToLabels\":[{\"nodeId\":\"" + NODE1 + "\",\"labels\":[\"nltest1\"]}]}");
    assertEquals(assigned.toString(), 200, assigned.status);
    assertEquals(List.of(NODE1), mappingsInRm().get("nltest1"));
    unassigned = unassignedNodes();
    assertFalse(unassigned.contains(NODE1));
    assertTrue(unassigned.contains(NODE2));
    JsonObject single = send("GET", LABELS + "/nltest1", null).json().getAsJsonObject()
        .getAsJsonObject("nodeLabelInfo");
    assertEquals("nltest1", single.get("name").getAsString());
    assertEquals(NODE1, single.getAsJsonArray("nodes").get(0).getAsString());
    assertEquals(1, single.getAsJsonArray("nodes").size());

    // An empty labels list for the node removes its mapping.
    ServerHarness.Reply unassignedReply = send("PUT", LABELS,
        "{\"nodeToLabels\":[{\"nodeId\":\"" + NODE1 + "\",\"labels\":[]}]}");
    assertEquals(unassignedReply.toString(), 200, unassignedReply.status);
    // Once no node has the label, the RM leaves that label out of its mappings altogether.
    assertFalse(mappingsInRm().containsKey("nltest1"));
    assertTrue(unassignedNodes().contains(NODE1));
    assertEquals(0, send("GET", LABELS + "/nltest1", null).json().getAsJsonObject()
        .getAsJsonObject("nodeLabelInfo").getAsJsonArray("nodes").size());
  }

  @Test
  public void deleteNeedsDistinctLabelsAndAnUnknownLabelIsNotFound() throws Exception {
    assertEquals(201, send("POST", LABELS,
        "{\"nodeLabelInfo\":[{\"name\":\"nltest1\",\"exclusivity\":true}]}").status);
    // A delete with no labels parameter and a delete naming the same label twice are both refused
    // with 400, and the label must survive both.
    ServerHarness.Reply none = send("DELETE", LABELS, null);
    assertEquals(none.toString(), 400, none.status);
    ServerHarness.Reply duplicated = send("DELETE", LABELS + "?labels=nltest1&labels=nltest1", null);
    assertEquals(duplicated.toString(), 400, duplicated.status);
    assertTrue(labelsInRm().containsKey("nltest1"));
    // An unknown label name gives 404 rather than an empty entry.
    assertEquals(404, send("GET", LABELS + "/nltest-unknown", null).status);
  }

  @Test
  public void malformedBodiesAndUnknownNodesAreRefused() throws Exception {
    for (String method : new String[] {"POST", "PUT"}) {
      // The same truncated JSON is refused both for creating labels and for assigning nodes, and
      // nothing reaches the RM.
      ServerHarness.Reply malformed = send(method, LABELS, "{\"nodeLabelInfo\":[");
      assertEquals(malformed.toString(), 400, malformed.status);
      assertTrue(malformed.body, malformed.body.contains("Malformed Request Body"));
    }
    assertFalse(labelsInRm().containsKey("nltest1"));

    assertEquals(201, send("POST", LABELS,
        "{\"nodeLabelInfo\":[{\"name\":\"nltest1\",\"exclusivity\":true}]}").status);
    // An unregistered node id is refused with 400 and named in the reply, and no mapping is made
    // for the label.
    ServerHarness.Reply unknownNode = send("PUT", LABELS,
        "{\"nodeToLabels\":[{\"nodeId\":\"localhost:19999\",\"labels\":[\"nltest1\"]}]}");
    assertEquals(unknownNode.toString(), 400, unknownNode.status);
    assertTrue(unknownNode.body, unknownNode.body.contains("localhost:19999"));
    assertFalse(mappingsInRm().containsKey("nltest1"));
  }

  private static List<String> unassignedNodes() throws Exception {
    List<String> nodes = new ArrayList<>();
    for (JsonElement node : send("GET", LABELS + "/unassigned-nodes", null).json()
        .getAsJsonObject().getAsJsonArray("unassigned-nodes")) {
      nodes.add(node.getAsString());
    }
    return nodes;
  }

  /**
   * The RM's labels and their exclusivity (one label comes as an object, several as an array).
   */
  private static Map<String, String> labelsInRm() throws Exception {
    Map<String, String> labels = new HashMap<>();
    // Example: a single label arrives as one object such as {"name":"x",...}, and asArray wraps it
    // so the loop sees one element.
    JsonElement info = send("GET", RM + "/get-node-labels", null).json().getAsJsonObject()
        .get("nodeLabelInfo");
    for (JsonElement label : asArray(info)) {
      labels.put(label.getAsJsonObject().get("name").getAsString(),
          label.getAsJsonObject().get("exclusivity").getAsString());
    }
    return labels;
  }

  /**
   * The RM's label-mappings: label name to its nodes.
   */
  private static Map<String, List<String>> mappingsInRm() throws Exception {
    Map<String, List<String>> mappings = new HashMap<>();
    JsonElement labelsToNodes = send("GET", RM + "/label-mappings", null).json().getAsJsonObject()
        .get("labelsToNodes");
    // With no mappings at all the RM returns labelsToNodes as JSON null, so an empty map is
    // returned.
    if (labelsToNodes.isJsonNull()) {
      return mappings;
    }
    // The entry field, and each entry's nodes field, may be either a single value or an array, so
    // both pass through asArray.
    for (JsonElement entry : asArray(labelsToNodes.getAsJsonObject().get("entry"))) {
      List<String> nodes = new ArrayList<>();
      for (JsonElement node : asArray(entry.getAsJsonObject().getAsJsonObject("value").get("nodes"))) {
        nodes.add(node.getAsString());
      }
      mappings.put(entry.getAsJsonObject().getAsJsonObject("key").get("name").getAsString(), nodes);
    }
    return mappings;
  }

  /**
   * Null becomes an empty array, an array is returned as it is, and any other element is wrapped
   * in a new one-element array.
   */
  private static JsonArray asArray(JsonElement element) {
    if (element == null || element.isJsonArray()) {
      return element == null ? new JsonArray() : element.getAsJsonArray();
    }
    JsonArray array = new JsonArray();
    array.add(element);
    return array;
  }
}
