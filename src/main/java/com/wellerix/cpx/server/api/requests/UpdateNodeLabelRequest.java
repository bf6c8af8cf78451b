/*
 * Holds the node-to-label assignments of one request, each entry pairing a node id with a list of
 * labels. validate checks these entries against the set of known node ids before they are used. It
 * walks the entries in order and throws on the first bad one, so later entries are not examined.
 */
package com.wellerix.cpx.server.api.requests;

import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

public class UpdateNodeLabelRequest {

  private List<UpdateNodeLabelEntity> nodeToLabels;

  public UpdateNodeLabelRequest(List<UpdateNodeLabelEntity> nodeToLabels) {
    this.nodeToLabels = nodeToLabels;
  }

  @JsonProperty("nodeToLabels")
  public List<UpdateNodeLabelEntity> getNodeToLabels() {
    return nodeToLabels;
  }

  public void setNodeToLabels(
      List<UpdateNodeLabelEntity> nodeToLabels) {
    this.nodeToLabels = nodeToLabels;
  }

  /**
   * Every failure is a CpxServerException with status 400. A node may carry zero or one label, and
   * an empty label list passes with only the node id checked.
   */
  public void validate(Set<String> nodes) throws CpxServerException {
    for (UpdateNodeLabelEntity info : nodeToLabels) {
      if (!nodes.contains(info.getNodeId())) {
        throw new CpxServerException(
            "Bad request: invalid nodeId '" + info.getNodeId() + "'",
            Response.Status.BAD_REQUEST.getStatusCode());
      }

      List<String> labels = info.getLabels();
      if (labels.size() > 1) {
        throw new CpxServerException(
            "Bad request: nodes can have only one label",
            Response.Status.BAD_REQUEST.getStatusCode());
      }

      if (!labels.isEmpty()) {
        // A single label must not be unassigned-nodes, must match the pattern over its whole
        // length starting with a letter or digit, and must be at most 255 characters. For example,
        // ["gpu_pool"] passes, ["-gpu"] fails on its first character, and ["a","b"] already failed
        // the size check above.
        if (labels.get(0).equals("unassigned-nodes")
            || !Pattern.matches("[0-9a-zA-Z][0-9a-zA-Z-_]*", labels.get(0))
            || labels.get(0).length() > 255) {
          throw new CpxServerException(
              "Bad request: invalid label name '" + labels.get(0) + "'",
              Response.Status.BAD_REQUEST.getStatusCode());
        }
      }
    }
  }

  /**
   * One entry of nodeToLabels. Both fields are set through the constructor or the setters, and the
   * JsonProperty getters name them nodeId and labels.
   */
  private static class UpdateNodeLabelEntity {

    private String nodeId;
    private List<String> labels;

    public UpdateNodeLabelEntity(String nodeId, List<String> labels) {
      this.nodeId = nodeId;
      this.labels = labels;
    }

    @JsonProperty("nodeId")
    public String getNodeId() {
      return nodeId;
    }

    @JsonProperty("labels")
    public List<String> getLabels() {
      return labels;
    }

    public void setNodeId(String nodeId) {
      this.nodeId = nodeId;
    }

    public void setLabels(List<String> labels) {
      this.labels = labels;
    }
  }

}
