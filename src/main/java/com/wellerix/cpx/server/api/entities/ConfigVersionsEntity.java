package com.wellerix.cpx.server.api.entities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * One version of a config set in the config service. versionData is set only when a single
 * version is fetched, so it is left out of list entries.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigVersionsEntity {
  private int id;
  private boolean current;
  private String creationTime;
  private String lastUpdatedTime;
  private String message;
  private Map<String, List<Object>> versionData;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public boolean isCurrent() {
    return current;
  }

  public void setCurrent(boolean current) {
    this.current = current;
  }

  public String getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(String creationTime) {
    this.creationTime = creationTime;
  }

  public String getLastUpdatedTime() {
    return lastUpdatedTime;
  }

  public void setLastUpdatedTime(String lastUpdatedTime) {
    this.lastUpdatedTime = lastUpdatedTime;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public Map<String, List<Object>> getVersionData() {
    return versionData;
  }

  public void setVersionData(Map<String, List<Object>> versionData) {
    this.versionData = versionData;
  }
}
