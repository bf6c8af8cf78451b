/*
 * Groups scheduler queues under a partition name together with a resource info map. Queues are
 * keyed by their queue path in insertion order. JSON sees them only as the queues list from
 * getQueuesList, while getQueues returns the live map for lookups.
 */
package com.wellerix.cpx.server.api.entities.resource_entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

public class SchedulerPartitionEntity implements Resource {

  private String name;
  private Map<String, String> resourceInfo;

  @XmlTransient
  private Map<String, SchedulerQueueEntity> queues = new LinkedHashMap<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Map<String, String> getResourceInfo() {
    return resourceInfo;
  }

  public void setResourceInfo(Map<String, String> resourceInfo) {
    this.resourceInfo = resourceInfo;
  }

  @JsonIgnore
  public Map<String, SchedulerQueueEntity> getQueues() {
    return queues;
  }

  @JsonProperty("queues")
  @XmlTransient
  public List<SchedulerQueueEntity> getQueuesList() {
    // A new list is built on each call, so changes to it do not reach the map.
    return new ArrayList<>(queues.values());
  }

  public void addToQueues(SchedulerQueueEntity queue) {
    // A queue whose path is already present replaces the earlier one but keeps its original
    // position. A null queue throws NullPointerException.
    this.queues.put(queue.getQueuePath(), queue);
  }

  @Override
  public String toString() {
    return "SchedulerPartitionEntity{"
            + "name='" + name + '\''
            + ", queues=" + queues.values()
            + '}';
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof SchedulerPartitionEntity)) {
      return false;
    }
    SchedulerPartitionEntity that = (SchedulerPartitionEntity) other;
    // Queues are compared in order through SchedulerQueueEntity.equals. resourceInfo is not part
    // of equality or the hash.
    return Objects.equals(name, that.getName()) &&
            Objects.equals(getQueuesList(), that.getQueuesList());
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, getQueuesList());
  }
}
