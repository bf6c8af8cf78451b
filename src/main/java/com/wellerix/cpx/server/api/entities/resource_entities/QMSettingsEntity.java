package com.wellerix.cpx.server.api.entities.resource_entities;

/**
 * A queue manager setting: a webapp property starting with queuemanager_setting, and its value.
 */
public class QMSettingsEntity {
    private String name;
    private String value;

    public QMSettingsEntity(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
