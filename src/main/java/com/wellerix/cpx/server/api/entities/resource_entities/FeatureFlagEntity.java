/*
 * Carries one feature flag's id, name, description and enabled state. All four are set once in the
 * constructor and have no setters, and they are read through getters for JSON output or through a
 * text form that single-quotes the strings.
 */
package com.wellerix.cpx.server.api.entities.resource_entities;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A feature flag from the cpx.featureFlags.* properties.
 */
public class FeatureFlagEntity {
    private String featureId;
    private String name;
    private String description;
    /**
     * A boxed Boolean, so it can be null; toString then prints isEnabled=null.
     */
    private Boolean isEnabled;

    public FeatureFlagEntity(String featureId, String name, String description, Boolean isEnabled) {
        this.featureId = featureId;
        this.name = name;
        this.description = description;
        this.isEnabled = isEnabled;
    }

    public String getFeatureId() {
        return featureId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Pins the JSON key to isEnabled for this getter.
     */
    @JsonProperty("isEnabled")
    public Boolean getIsEnabled() {
        return isEnabled;
    }

    @Override
    public String toString() {
        return "{featureId='" + featureId + "', name='" + name + "', description='" + description
                + "', isEnabled=" + isEnabled + "}";
    }
}
