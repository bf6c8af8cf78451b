/*
 * Wraps node label entities for a response, exposed to Jackson as "nodeLabelInfo", with a
 * hand-built JSON-style toString.
 */
package com.wellerix.cpx.server.api.responses;

import com.wellerix.cpx.server.api.entities.resource_entities.NodeLabelEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Object to return in response to querying data about the Node Labels
 */
public class NodeLabelsResponse {

    private List<NodeLabelEntity> nodeLabelInfo;

    public NodeLabelsResponse(Collection<NodeLabelEntity> nodeLabelInfo) {
        // Takes any Collection and copies it into a list in that collection's iteration order,
        // isolating the response from later changes to the source.
        this.nodeLabelInfo = new ArrayList<NodeLabelEntity>(nodeLabelInfo);
    }

    @JsonProperty("nodeLabelInfo")
    public List<NodeLabelEntity> getNodeLabelInfo() {
        return nodeLabelInfo;
    }

    public void setNodeLabelInfo(List<NodeLabelEntity> nle) {
        this.nodeLabelInfo = nle;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"nodeLabelInfo\":[");

        // Entries are appended with no comma between them.
        for(NodeLabelEntity nle : nodeLabelInfo) {
            sb.append(nle.toString());
        }

        sb.append("]}");

        return sb.toString();
    }
}
