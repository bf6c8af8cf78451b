/*
 * Describes one node label: its name, an exclusivity flag, the names of the nodes that carry it
 * and an optional resource map. toString renders all of this as JSON text. Exclusivity is passed
 * in as a boolean but stored as the string "true" or "false". It stays null when the no-argument
 * constructor is used.
 */
package com.wellerix.cpx.server.api.entities.resource_entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NodeLabelEntity {
  private String name;
  private String exclusivity;
  /**
   * The final list is created once per instance. getNodes hands out this same list, so entries
   * added through it or through addToNodes are shared.
   */
  private final List<String> nodes;
  private Map<String, String> resourceInfo;

  public NodeLabelEntity() {
    nodes = new ArrayList<>();
  }

  public NodeLabelEntity(String name, boolean exclusivity) {
    this.name = name;
    this.exclusivity = (exclusivity) ? "true" : "false";
    this.nodes = new ArrayList<>();
  }

  public NodeLabelEntity(String name, boolean exclusivity, Map<String, String> resourceInfo) {
    this(name, exclusivity);
    this.resourceInfo = resourceInfo;
  }

  @JsonProperty("name")
  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  @JsonProperty("exclusivity")
  public String getExclusivity() { return exclusivity; }

  public void setExclusivity(boolean exclusivity) {
    this.exclusivity = (exclusivity) ? "true" : "false";
  }

  @JsonProperty("nodes")
  public List<String> getNodes() { return this.nodes; }

  public void addToNodes(String nodeName) {
    nodes.add(nodeName);
  }

  @JsonProperty("resourceInfo")
  public Map<String, String> getResourceInfo() {
    return resourceInfo;
  }

  public void setResourceInfo(Map<String, String> resourceInfo) {
    this.resourceInfo = resourceInfo;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{\"name\":\"").append(this.name)
        .append("\",").append("\"exclusivity\":\"")
        .append(this.exclusivity).append("\",")
        .append("\"nodes\":[");

    for (String node: nodes) {
      // A comma goes in only when the last character is not the opening bracket. For nodes n1 and
      // n2 this gives ["n1","n2"], and an empty list gives [].
      sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("\"").append(node).append("\"");
    }
    sb.append("],");
    // When resourceInfo is null the output ends with "resourceInfo":null. Otherwise keys appear in
    // the map's own iteration order, with the same comma rule keyed on '{'.
    if (resourceInfo != null) {
      sb.append("\"resourceInfo\":{");
      for (String key : resourceInfo.keySet()) {
        sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ",").append("\"").append(key)
            .append("\":\"").append(resourceInfo.get(key)).append("\"");
      }
      sb.append("}");
    } else {
      sb.append("\"resourceInfo\":null");
    }
    sb.append("}");
    return sb.toString();
  }
}
