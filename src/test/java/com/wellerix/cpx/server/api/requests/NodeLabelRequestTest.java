/*
 * Builds the add and update node label requests from JSON with Gson and runs their validate
 * methods. A valid request must pass without an exception. Each bad one must be refused with a
 * CpxServerException carrying code 400 and exactly the given message.
 */
package com.wellerix.cpx.server.api.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NodeLabelRequestTest {
  /**
   * The node ids the update request may name; any other id is refused.
   */
  private static final Set<String> NODES = new HashSet<>(Arrays.asList("h1:8041", "h2:8041"));

  /**
   * Fails if the check returns normally; an exception of another type is not caught and errors the
   * test.
   */
  private static void assertRefused(ThrowingCheck check, String message) {
    try {
      check.run();
      fail("accepted: " + message);
    } catch (CpxServerException e) {
      assertEquals(400, e.getErrorCode());
      assertEquals(message, e.getMessage());
    }
  }

  /**
   * Runnable cannot throw a checked exception, so this lets method references and lambdas throw
   * CpxServerException.
   */
  private interface ThrowingCheck {
    void run() throws CpxServerException;
  }

  private static AddNodeLabelRequest add(String json) {
    return new Gson().fromJson(json, AddNodeLabelRequest.class);
  }

  private static UpdateNodeLabelRequest update(String json) {
    return new Gson().fromJson(json, UpdateNodeLabelRequest.class);
  }

  @Test
  public void addRequestRefusesBadAndDuplicatedNames() throws CpxServerException {
    // "gpu" and "GPU" are both accepted, so the duplicate check treats names that differ only in
    // case as distinct, and exclusivity may be left out.
    add("{\"nodeLabelInfo\":[{\"name\":\"gpu\",\"exclusivity\":true},{\"name\":\"GPU\"}]}")
        .validate();
    assertRefused(add("{\"nodeLabelInfo\":[{\"name\":\"_gpu\"}]}")::validate,
        "Bad request: invalid node label name '_gpu'");
    assertRefused(add("{\"nodeLabelInfo\":[{\"name\":\"unassigned-nodes\"}]}")::validate,
        "Bad request: invalid node label name 'unassigned-nodes'");
    assertRefused(add("{\"nodeLabelInfo\":[{\"name\":\"a\"},{\"name\":\"a\"}]}")::validate,
        "Bad Request: duplicated node label name 'a'");
  }

  @Test
  public void updateRequestRefusesUnknownNodesAndSeveralLabels() throws CpxServerException {
    // An empty label list is accepted for a known node.
    update("{\"nodeToLabels\":[{\"nodeId\":\"h1:8041\",\"labels\":[\"gpu\"]},"
        + "{\"nodeId\":\"h2:8041\",\"labels\":[]}]}").validate(NODES);
    // A lambda is needed here because validate takes the node set as an argument.
    assertRefused(() -> update("{\"nodeToLabels\":[{\"nodeId\":\"h9:8041\",\"labels\":[]}]}")
        .validate(NODES), "Bad request: invalid nodeId 'h9:8041'");
    assertRefused(() -> update(
        "{\"nodeToLabels\":[{\"nodeId\":\"h1:8041\",\"labels\":[\"a\",\"b\"]}]}").validate(NODES),
        "Bad request: nodes can have only one label");
    assertRefused(() -> update(
        "{\"nodeToLabels\":[{\"nodeId\":\"h1:8041\",\"labels\":[\"-x\"]}]}").validate(NODES),
        "Bad request: invalid label name '-x'");
  }
}
