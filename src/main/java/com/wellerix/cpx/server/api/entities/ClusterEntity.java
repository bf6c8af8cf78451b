/*
 * Carries one cluster's identity and connection details: the active RM URL, the allRmUrls and
 * allCmUrls arrays with their HA flags, the provisioner URL, service names and role config groups,
 * plus its scheduler partitions and environment. Identity is only id plus name. equals and
 * hashCode read just those two fields, so entities that differ in URLs or partitions still match.
 * The URL arrays, partitions and environment are kept out of JSON through @JsonIgnore, and the
 * NON_NULL rule drops any other field left null.
 */
package com.wellerix.cpx.server.api.entities;

import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerPartitionEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterEntity implements Serializable {

  private String id;
  private String name;
  private String activeRMUrl;
  /**
   * A primitive boolean is never null, so the NON_NULL rule never drops it and it defaults to
   * false. Jackson names the property resourceMgrHAEnabled from the is/set accessor pair.
   */
  private boolean isResourceMgrHAEnabled;
  @XmlTransient private String[] allRmUrls;
  private boolean isClouderaMgrHAEnabled;
  @XmlTransient private String[] allCmUrls;
  private String provisionerUrl;
  @XmlTransient private List<SchedulerPartitionEntity> schedulerPartitions;
  private String yarnServiceName;
  private String rmRoleConfigGroup;
  private String qmServiceName;
  private String qmRoleConfigGroup;

  @JsonIgnore
  private EnvironmentEntity environmentEntity;

  /**
   * JAXB and Jackson can create instances through this no-argument constructor, which leaves every
   * field at its default.
   */
  public ClusterEntity() {
  }

  /**
   * The class has no setName, so this constructor is the only shown way to give an entity its
   * name.
   */
  public ClusterEntity(String id, String name) {
    this.id = id;
    this.name = name;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true;
    // Comparing exact classes means a subclass instance never equals a plain ClusterEntity, even
    // when id and name match.
    if (object == null || getClass() != object.getClass())
      return false;
    ClusterEntity that = (ClusterEntity) object;
    EqualsBuilder equalsBuilder = new EqualsBuilder();
    equalsBuilder.append(this.id, that.id);
    equalsBuilder.append(this.name, that.name);
    return equalsBuilder.isEquals();
  }

  @Override
  public int hashCode() {
    // Hashing the same two fields as equals keeps equal entities in the same hash bucket. Both
    // treat a null id or name as an ordinary value.
    return new HashCodeBuilder().append(id).append(name).toHashCode();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String getActiveRMUrl() {
    return activeRMUrl;
  }

  @JsonIgnore
  public List<SchedulerPartitionEntity> getSchedulerPartitions() {
    return schedulerPartitions;
  }

  public void setActiveRMUrl(String activeRMUrl) {
    this.activeRMUrl = activeRMUrl;
  }

  @JsonIgnore
  public EnvironmentEntity getEnvironmentEntity() {
    return environmentEntity;
  }

  public boolean isResourceMgrHAEnabled() {
    return isResourceMgrHAEnabled;
  }

  public void setResourceMgrHAEnabled(boolean resourceMgrHAEnabled) {
    isResourceMgrHAEnabled = resourceMgrHAEnabled;
  }

  @JsonIgnore
  public String[] getAllRmUrls() {
    return allRmUrls;
  }

  @JsonIgnore
  public void setAllRmUrls(String[] allRmUrls) {
    this.allRmUrls = allRmUrls;
  }

  public boolean isClouderaMgrHAEnabled() {
    return isClouderaMgrHAEnabled;
  }

  public void setClouderaMgrHAEnabled(boolean clouderaMgrHAEnabled) {
    isClouderaMgrHAEnabled = clouderaMgrHAEnabled;
  }

  @JsonIgnore
  public String[] getAllCmUrls() {
    return allCmUrls;
  }

  @JsonIgnore
  public void setAllCmUrls(String[] allCmUrls) {
    this.allCmUrls = allCmUrls;
  }

  public String getProvisionerUrl() {
    return provisionerUrl;
  }

  public void setProvisionerUrl(String provisionerUrl) {
    this.provisionerUrl = provisionerUrl;
  }

  public String getYarnServiceName() {
    return yarnServiceName;
  }

  public void setYarnServiceName(String yarnServiceName) {
    this.yarnServiceName = yarnServiceName;
  }

  public String getRmRoleConfigGroup() {
    return rmRoleConfigGroup;
  }

  public void setRmRoleConfigGroup(String rmRoleConfigGroup) {
    this.rmRoleConfigGroup = rmRoleConfigGroup;
  }

  public String getQmServiceName() {
    return qmServiceName;
  }

  public void setQmServiceName(String qmServiceName) {
    this.qmServiceName = qmServiceName;
  }

  public String getQmRoleConfigGroup() {
    return qmRoleConfigGroup;
  }

  public void setQmRoleConfigGroup(String qmRoleConfigGroup) {
    this.qmRoleConfigGroup = qmRoleConfigGroup;
  }

  @JsonIgnore
  public void setSchedulerPartitions(List<SchedulerPartitionEntity> schedulerPartitions) {
    this.schedulerPartitions = schedulerPartitions;
  }
}
