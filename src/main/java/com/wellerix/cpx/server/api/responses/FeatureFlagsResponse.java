/*
 * Holds a list of feature flags for a response; Jackson writes the list under the key
 * "FeatureFlags", and toString gives a bracketed text form.
 */
package com.wellerix.cpx.server.api.responses;

import com.wellerix.cpx.server.api.entities.resource_entities.FeatureFlagEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Object to return in response to querying data about feature flags
 */
public class FeatureFlagsResponse {

    private List<FeatureFlagEntity> featureList;

    public FeatureFlagsResponse(List<FeatureFlagEntity> featureList) {
        // Copying keeps later changes to the caller's list out of this response.
        this.featureList = new ArrayList<FeatureFlagEntity>(featureList);
    }

    @JsonProperty("FeatureFlags")
    public List<FeatureFlagEntity> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<FeatureFlagEntity> featureList) {
        this.featureList = featureList;
    }

    @Override
    public String toString() {
        StringBuilder response = new StringBuilder();
        response.append("[");
        // Each flag's own text is appended back to back with no separator, so flags whose text is
        // a and b give [ab].
        for (FeatureFlagEntity f : this.featureList) {
            response.append(f.toString());
        }
        response.append("]");

        return response.toString();
    }
}
