/*
 * Holds a list of node labels to add, each with a name and an exclusivity flag, and checks the
 * names before they are sent on. validate walks the list once and throws a 400 CpxServerException
 * for a reserved name, a name that fails the pattern, an over-long name or a repeated name.
 */
package com.wellerix.cpx.server.api.requests;

import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

public class AddNodeLabelRequest {

    private List<AddNodeLabelEntity> nodeLabelInfo;

    public AddNodeLabelRequest(List<AddNodeLabelEntity> nodeLabelInfo) {
        this.nodeLabelInfo = nodeLabelInfo;
    }

    @JsonProperty("nodeLabelInfo")
    public List<AddNodeLabelEntity> getNodeLabelInfo() {
        return this.nodeLabelInfo;
    }

    public void setNodeLabelInfo(List<AddNodeLabelEntity> nodeLabelInfo) {
        this.nodeLabelInfo = nodeLabelInfo;
    }

    /**
     * Check node label names for validity and duplicates
     */
    public void validate() throws CpxServerException {
        Set<String> names = new HashSet<>();
        for (AddNodeLabelEntity entity : this.nodeLabelInfo) {
            String name = entity.getName();
            // Names must start with a letter or digit and continue with letters, digits, hyphens
            // or underscores, up to 255 characters; e.g. gpu-1 passes, while _gpu and
            // unassigned-nodes fail. A null name raises NullPointerException, which addNodeLabels
            // reports as a malformed body.
            if (name.equals("unassigned-nodes") || !Pattern.matches("[0-9a-zA-Z][0-9a-zA-Z-_]*", name) || name.length() > 255) {
                throw new CpxServerException(
                        "Bad request: invalid node label name '" + name + "'", Response.Status.BAD_REQUEST.getStatusCode());
            }
            // Duplicates are exact, case-sensitive matches, so gpu and GPU both pass.
            if (names.contains(name))
                throw new CpxServerException(
                        "Bad Request: duplicated node label name '" + name + "'", Response.Status.BAD_REQUEST.getStatusCode());
            names.add(name);                                               
        }
    }

    private static class AddNodeLabelEntity {
        private String name;
        private boolean exclusivity;

        public AddNodeLabelEntity(String name, boolean exclusivity) {
            this.name = name;
            this.exclusivity = exclusivity;
        }

        @JsonProperty("name")
        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @JsonProperty("exclusivity")
        public boolean getExclusivity() {
            return this.exclusivity;
        }

        public void setExclusivity(boolean exclusivity) {
            this.exclusivity = exclusivity;
        }

    }
}
