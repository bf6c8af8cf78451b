/*
 * Describes one Capacity Scheduler property for display: its label, property name, type, default
 * value, whether it is mandatory and a description. Each field has a getter and a setter, so an
 * instance can be filled one field at a time.
 */
package com.wellerix.cpx.server.api.entities.resource_entities;

/**
 * A Capacity Scheduler property described in the global configs CSV file.
 */
public class SchedulerConfigPropertiesEntity {
    private String displayName;
    private String name;
    private String type;
    /**
     * Kept as plain text; nothing here checks it against type.
     */
    private String defaultValue;
    /**
     * A primitive, so it reads false until setIsMandatory runs. The getIsMandatory/setIsMandatory
     * pair makes bean tools such as Jackson see a property named isMandatory.
     */
    private boolean isMandatory;
    private String description;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean getIsMandatory() {
        return isMandatory;
    }

    public void setIsMandatory(boolean isMandatory) {
        this.isMandatory = isMandatory;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
