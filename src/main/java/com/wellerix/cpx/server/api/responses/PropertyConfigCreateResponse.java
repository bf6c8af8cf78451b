/*
 * Carries a result message and the name of a property config for a create response, with getters
 * and setters and no other logic.
 */
package com.wellerix.cpx.server.api.responses;

public class PropertyConfigCreateResponse {
    private String message;
    private String configName;

    public PropertyConfigCreateResponse(String message, String configName) {
        this.message = message;
        this.configName = configName;
    }

    public String getMessage() {
        return this.message;
    }

    public String getConfigName() {
        return this.configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
