/*
 * Turns a set of node names into a list exposed to Jackson as "unassigned-nodes", with a
 * JSON-style toString.
 */
package com.wellerix.cpx.server.api.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UnassignedNodesResponse {
    private List<String> unassignedNodes;

    public UnassignedNodesResponse(Set<String> unassignedNodes) {
        // List order follows the set's iteration order.
        this.unassignedNodes = new ArrayList<String>(unassignedNodes);
    }

    @JsonProperty("unassigned-nodes")
    public List<String> getUnassignedNodes() {
        return unassignedNodes;
    }

    public void setUnassignedNodes(List<String> unassignedNodes) {
        this.unassignedNodes = unassignedNodes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"unassigned-nodes\":[");

        for(String node : unassignedNodes) {
            // A comma is added unless the last character is the opening bracket, so nodes a and b
            // give ["a","b"].
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("\"" + node + "\"");
        }

        sb.append("]}");

        return sb.toString();
    }
}
