/*
 * Wraps one node label entity for a response, exposed to Jackson as "nodeLabelInfo".
 */
package com.wellerix.cpx.server.api.responses;

import com.wellerix.cpx.server.api.entities.resource_entities.NodeLabelEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Object to return in response to querying data about a SINGLE Node Label
 */
public class SingleNodeLabelResponse {

    private NodeLabelEntity nodeLabelInfo;

    public SingleNodeLabelResponse(NodeLabelEntity nodeLabelInfo) {
        this.nodeLabelInfo = nodeLabelInfo;
    }

    @JsonProperty("nodeLabelInfo")
    public NodeLabelEntity getNodeLabelInfo() {
        return nodeLabelInfo;
    }

    public void setNodeLabelInfo(NodeLabelEntity nle) {
        this.nodeLabelInfo = nle;
    }

    @Override
    public String toString() {
        // Embeds the entity's own toString output as the value; the entity must be non-null here.
        return "{\"nodeLabelInfo\":" + nodeLabelInfo.toString() + "}";
    }
}
