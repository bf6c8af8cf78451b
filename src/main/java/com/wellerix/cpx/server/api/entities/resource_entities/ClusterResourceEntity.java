/*
 * Pairs a cluster name with a changeable status string as a Resource. Jackson writes the name
 * first under the key cluster_name, and bean validation rejects a null name.
 */
package com.wellerix.cpx.server.api.entities.resource_entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.validation.constraints.NotNull;

@JsonPropertyOrder("clusterName")
public class ClusterResourceEntity implements Resource {

  /**
   * Cluster name.
   */
  @JsonProperty("cluster_name")
  @NotNull
  private String clusterName;

  private String status;

  public ClusterResourceEntity(String clusterName, String status) {
    this.clusterName = clusterName;
    this.status = status;
  }

  public String getClusterName() {
    return clusterName;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
