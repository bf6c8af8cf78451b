/*
 * Turns properties named cpx.featureFlags.<feature>.<attribute> into feature flag entities and
 * wraps them in a response. parseFeatureFlags groups attribute values by feature key.
 * getInvalidFeatures then marks features that lack an attribute, reuse a featureId, or have an
 * isEnabled other than true or false, and those features are dropped before entities are built.
 * Nothing is read until the cluster repository reports its initialization complete, and failures
 * are logged and rethrown to the caller.
 */
package com.wellerix.cpx.server.api.repositories;

import com.wellerix.cpx.server.api.entities.resource_entities.FeatureFlagEntity;
import com.wellerix.cpx.server.api.responses.FeatureFlagsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class FeatureFlagRepository {
    private static final Logger LOGGER = Logger.getLogger(FeatureFlagRepository.class.getName());
    private static final String CLUSTER_NOT_INIT = "Cluster env not initialized. Please check logs.";

    public FeatureFlagsResponse getFeatureFlags(Properties prop) {
        // Callers get null, not an empty response, while cluster setup is unfinished.
        if(!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }

        try {
            return new FeatureFlagsResponse(parseFeatureFlags(prop));
        } catch (Exception e) {
            LOGGER.error("Get Feature Flags operation failed");
            LOGGER.error("Error message: " + e.getMessage());
            // The try body throws only unchecked exceptions, so rethrowing the caught Exception
            // needs no throws clause.
            throw e;
        }
    }

    private List<FeatureFlagEntity> parseFeatureFlags(Properties prop) {
        Map<String, Map<String, String>> featureFlags = new HashMap<>();
        try {
            Set<String> allowedProperties =
                    new HashSet<String>(Arrays.asList("featureId", "name", "description", "isEnabled"));
            for (String propertyName : prop.stringPropertyNames()) {
                if ( propertyName.startsWith("cpx.featureFlags")) {
                    // For example, cpx.featureFlags.darkMode.isEnabled splits into four parts:
                    // index 2 is the feature key and index 3 the attribute.
                    String[] propertySplit = propertyName.split("\\.");
                    // Names with fewer than four parts or an unknown attribute are logged and
                    // skipped rather than failing the whole parse.
                    if ( propertySplit.length < 4 || !allowedProperties.contains(propertySplit[3]) ) {
                        LOGGER.error("Feature Flag property '" + propertyName
                                + "' incorrect in cpx.properties");
                        continue;
                    }

                    Map<String, String> feature = new HashMap<String, String>();
                    // Reuses the map already collected for this feature, so its attributes
                    // accumulate across properties.
                    if (featureFlags.containsKey(propertySplit[2])) {
                        feature = featureFlags.get(propertySplit[2]);
                    }
                    feature.put(propertySplit[3], prop.getProperty(propertyName));
                    featureFlags.put(propertySplit[2], feature);
                }
            }
            // Invalid features are gathered first and removed afterwards, since removing them
            // while iterating the key set would throw ConcurrentModificationException.
            Set<String> invalidFeatures = getInvalidFeatures(featureFlags);
            for (String featureName : invalidFeatures) {
                featureFlags.remove(featureName);
            }

            List<FeatureFlagEntity> featureList = new ArrayList<>();
            for (Map<String, String> featureInfo : featureFlags.values()) {
                // isEnabled is present here because every remaining feature passed the size check,
                // and its value is already known to be true or false in some letter case.
                Boolean isEnabled = featureInfo.get("isEnabled").equalsIgnoreCase("true");
                FeatureFlagEntity f = new FeatureFlagEntity(
                        featureInfo.get("featureId"), featureInfo.get("name"),
                        featureInfo.get("description"), isEnabled);
                featureList.add(f);
            }
            return featureList;

        } catch (Exception e) {
            LOGGER.error("Get Feature Flags operation failed");
            LOGGER.error("Error message: " + e.getMessage());
            throw e;
        }
    }

    private Set<String> getInvalidFeatures (Map<String, Map<String, String>> featureFlags) {
        Set<String> uniqueIDs = new HashSet<>();
        Set<String> allowedBooleans = new HashSet<>(Arrays.asList("true", "false"));
        Set<String> allowedProperties =
                new HashSet<>(Arrays.asList("featureId", "name", "description", "isEnabled"));
        Set<String> invalidFeatures = new HashSet<>();
        for (String feature : featureFlags.keySet()) {
            // Only the four allowed attributes ever become keys, so a size below four means at
            // least one is missing.
            if (featureFlags.get(feature).size() != allowedProperties.size()) {
                LOGGER.error("Feature Flag property for '" + feature + "' missing in cpx.properties");
                invalidFeatures.add(feature);
            }
            // Which of two features sharing a featureId is dropped depends on HashMap iteration
            // order, since the first one visited keeps the ID.
            if (uniqueIDs.contains(featureFlags.get(feature).get("featureId"))) {
                LOGGER.error("Feature Flag ID not unique for feature '" + feature + "'");
                invalidFeatures.add(feature);
            } else {
                uniqueIDs.add(featureFlags.get(feature).get("featureId"));
            }
            // A missing 'isEnabled' is already reported by the size check above
            String isEnabled = featureFlags.get(feature).get("isEnabled");
            if (isEnabled != null && !allowedBooleans.contains(isEnabled.toLowerCase())) {
                LOGGER.error("Feature Flag property 'isEnabled' for feature '" + feature + "' is not " +
                        "'true' or 'false'");
                invalidFeatures.add(feature);
            }
        }
        return invalidFeatures;
    }

}
