/*
 * Holds the data for a scheduler queue change: a partition name, a queue path, the queue's
 * properties and a list of sibling capacity maps. Equality and hashing cover all four fields.
 * convertToMap turns any property list into a map of name-to-value strings.
 */
package com.wellerix.cpx.server.api.utils;

import com.wellerix.cpx.server.api.res.SchedulerProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SchedulerQueueRequest {

  private String partitionName;
  private String queuePath;
  private List<SchedulerProperty> queueProperties;
  private List<Map<String, String>> siblingCapacities;

  public SchedulerQueueRequest(String partitionName, String queuePath,
      List<SchedulerProperty> queueProperties,
      List<Map<String, String>> siblingCapacities) {
    this.partitionName = partitionName;
    this.queuePath = queuePath;
    this.queueProperties = queueProperties;
    this.siblingCapacities = siblingCapacities;
  }

  public String getPartitionName() {
    return partitionName;
  }

  public void setPartitionName(String partitionName) {
    this.partitionName = partitionName;
  }

  public String getQueuePath() {
    return queuePath;
  }

  public void setQueuePath(String queuePath) {
    this.queuePath = queuePath;
  }

  public List<SchedulerProperty> getQueueProperties() {
    return queueProperties;
  }

  public void setQueueProperties(List<SchedulerProperty> queueProperties) {
    this.queueProperties = queueProperties;
  }

  public List<Map<String, String>> getSiblingCapacities() {
    return siblingCapacities;
  }

  public void setSiblingCapacities(List<Map<String, String>> siblingCapacities) {
    this.siblingCapacities = siblingCapacities;
  }

  /**
   * Works on the list passed in, not on this object's fields. A later property with the same name
   * overwrites an earlier one, so values 1 then 2 for name x leave x=2. A null value throws
   * NullPointerException at toString, and an empty list gives an empty map.
   */
  public Map<String, String> convertToMap(List<SchedulerProperty> schedulerProperties) {
    Map<String, String> propertiesMap = new HashMap<>();
    for (SchedulerProperty schedulerProperty : schedulerProperties) {
      propertiesMap.put(schedulerProperty.getName(), schedulerProperty.getValue().toString());
    }
    return propertiesMap;
  }
  @Override
  public boolean equals(Object other) {
    // The instanceof check accepts subclasses and returns false for null.
    if (!(other instanceof SchedulerQueueRequest)) {
      return false;
    }

    SchedulerQueueRequest req = (SchedulerQueueRequest) other;
    // The lists are compared in order, so the same properties in a different order are not equal.
    return Objects.equals(partitionName, req.getPartitionName()) &&
        Objects.equals(queuePath, req.getQueuePath()) &&
        Objects.equals(queueProperties, req.getQueueProperties()) &&
        Objects.equals(siblingCapacities, req.getSiblingCapacities());
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, which keeps the two consistent.
    return Objects.hash(partitionName, queuePath, queueProperties, siblingCapacities);
  }
}
