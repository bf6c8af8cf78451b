/*
 * Fetches environment entities once, in the constructor, into a map keyed by name and answers
 * later queries from that map.
 */
package com.wellerix.cpx.server.api.repositories;

import com.wellerix.cpx.server.api.entities.EnvironmentEntity;
import com.wellerix.cpx.server.api.res.EnvironmentGetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnvironmentRepository {

    private Map<String, EnvironmentEntity> environments;
    private EnvironmentGetter environmentGetter;

    public EnvironmentRepository() {
        environmentGetter = new EnvironmentGetter();
        this.environments = environmentGetter.fetchEnvironmentsInfo();
    }

    public List<EnvironmentEntity> getAllEnvironments() {
        // A new list each call, so callers can modify it freely.
        return new ArrayList<>(this.environments.values());
    }

    public EnvironmentEntity getEnvironment(String environmentName) {
        // Null when no environment has that name.
        return this.environments.get(environmentName);
    }

}
