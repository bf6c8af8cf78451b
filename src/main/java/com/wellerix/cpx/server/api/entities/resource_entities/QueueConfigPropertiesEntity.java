/*
 * Adds to the inherited scheduler property fields whether the property applies to leaf queues,
 * which section it belongs to, and an internal scheduler property name. toString combines the
 * inherited values, read through their getters, with these three fields.
 */
package com.wellerix.cpx.server.api.entities.resource_entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class QueueConfigPropertiesEntity extends SchedulerConfigPropertiesEntity {
    private boolean isLeafQueueProperty;
    private String section;
    /**
     * Ignored for JSON, so this name is never written or read by Jackson even though public
     * accessors exist.
     */
    @JsonIgnore
    private String schedulerPropName;

    public boolean getIsLeafQueueProperty() {
        return isLeafQueueProperty;
    }

    public void setLeafQueueProperty(boolean leafQueueProperty) {
        isLeafQueueProperty = leafQueueProperty;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getSchedulerPropName() {
        return schedulerPropName;
    }

    public void setSchedulerPropName(String schedulerPropName) {
        this.schedulerPropName = schedulerPropName;
    }

    @Override
    public String toString() {
        return "QueueConfigPropertiesEntity{"
                + "displayName='" + getDisplayName() + '\''
                + ", name='" + getName() + '\''
                + ", type='" + getType() + '\''
                + ", defaultValue='" + getDefaultValue() + '\''
                + ", isMandatory=" + getIsMandatory()
                + ", description='" + getDescription() + '\''
                + "isLeafQueueProperty=" + isLeafQueueProperty
                + ", section='" + section + '\''
                + ", schedulerPropName='" + schedulerPropName + '\''
                + '}';
    }
}
