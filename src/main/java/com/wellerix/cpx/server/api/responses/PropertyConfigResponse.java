/*
 * Describes one property config for API responses: identity, mode, validation state, timestamps
 * and optional partition and config lists. Timestamps arrive as text, are parsed once in the
 * constructor into fixed Date fields, and are exposed as whole seconds since the epoch. The longer
 * constructor delegates to the shorter one and then attaches the lists. Equality and hashing cover
 * the same fields, comparing timestamps at second resolution.
 */
package com.wellerix.cpx.server.api.responses;

import com.wellerix.cpx.server.api.entities.ConfigEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.QueuePartitionEntity;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Null or empty values, such as unset partitions or configs lists, are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PropertyConfigResponse {
  private int id;
  private String configName;
  private String displayName;
  private String mode;
  private boolean isValid;
  private boolean isRevalidating;
  /**
   * Final, so each can be set only once; the constructor assigns them in its finally block.
   */
  private final Date createdTimestamp;
  private final Date lastModifiedTimestamp;
  private List<QueuePartitionEntity> partitions;
  private List<ConfigEntity> configs;
  /**
   * One parser per thread, since SimpleDateFormat is not thread-safe. Timestamps arrive as text in
   * this pattern, with 24-hour hours, and day and month names are read in the default locale.
   */
  private static final ThreadLocal<DateFormat> format =
      ThreadLocal.withInitial(() -> new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy"));

  public PropertyConfigResponse(int id,
      String configName,
      String displayName,
      String mode,
      boolean isValid,
      String createdTimestamp,
      String lastModifiedTimestamp) {

    this.id = id;
    this.configName = configName;
    this.displayName = displayName;
    this.mode = mode;
    this.isValid = isValid;
    this.isRevalidating = false; //Default is not being revalidated
    // Both default to the current time, which stands when parsing fails.
    Date created = new Date();
    Date lastModified = new Date();
    try {
      created = format.get().parse(createdTimestamp);
      // Parsed after created, so if only this one fails, created keeps its parsed value and this
      // one falls back to now.
      lastModified = format.get().parse(lastModifiedTimestamp);
    } catch (ParseException e) {
      Logger LOGGER = Logger.getLogger(PropertyConfigResponse.class);
      LOGGER.error("Setup creation time failed!");
      LOGGER.error("Error message: " + e.getMessage());
    }finally {
      this.createdTimestamp = created;
      this.lastModifiedTimestamp = lastModified;
    }
  }

  public PropertyConfigResponse(int id,
      String configName,
      String displayName,
      String mode,
      boolean isValid,
      String createdTimestamp,
      String lastModifiedTimestamp,
      List<QueuePartitionEntity> partitions,
      List<ConfigEntity> configs) {

    // Sets id, names, flags and timestamps through the shorter constructor before attaching the
    // lists.
    this(id, configName, displayName, mode, isValid, createdTimestamp, lastModifiedTimestamp);
    this.partitions = partitions;
    this.configs = configs;
  }


  /**
   * Later entries with a repeated name overwrite earlier ones; configs must be set, since the
   * seven-argument constructor leaves it null.
   */
  @JsonIgnore
  public Map<String, String> configsAsMap() {
    Map<String, String> res = new HashMap<>();
    for(ConfigEntity conf : configs) {
      res.put(conf.getName(), conf.getValue());
    }
    return res;
  }

  public int getId() {
    return id;
  }

  public String getConfigName() {
    return configName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getMode() {
    return mode;
  }

  public boolean isValid() {
    return isValid;
  }

  public boolean isRevalidating() {
    return isRevalidating;
  }

  /**
   * Integer division drops milliseconds: 1,700,000,000,999 ms gives 1,700,000,000.
   */
  public long getCreatedTimestamp() {
    return createdTimestamp.getTime()/1000;
  }

  public long getLastModifiedTimestamp() {
    return lastModifiedTimestamp.getTime()/1000;
  }


  public List<ConfigEntity> getConfigs() {
    return configs;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setConfigName(String configName) {
    this.configName = configName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public void setValid(boolean valid) {
    isValid = valid;
  }

  public void setRevalidating(boolean reValidating) {
    this.isRevalidating = reValidating;
  }


  public void setPartitions(List<QueuePartitionEntity> partitions) {
    this.partitions = partitions;
  }

  public void setConfigs(List<ConfigEntity> configs) {
    this.configs = configs;
  }

  public List<QueuePartitionEntity> getPartitions() {
    return partitions;
  }

  /**
   * displayName is not compared, so two responses differing only there are equal; timestamps
   * compare in whole seconds.
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof PropertyConfigResponse)) {
      return false;
    }

    PropertyConfigResponse resp = (PropertyConfigResponse) other;
    return Objects.equals(this.id, resp.getId()) &&
        Objects.equals(this.configName, resp.getConfigName()) &&
        Objects.equals(this.mode, resp.getMode()) &&
        Objects.equals(this.isValid, resp.isValid()) &&
        Objects.equals(this.isRevalidating, resp.isRevalidating()) &&
        Objects.equals(this.getCreatedTimestamp(), resp.getCreatedTimestamp()) &&
        Objects.equals(this.getLastModifiedTimestamp(), resp.getLastModifiedTimestamp()) &&
        Objects.equals(this.partitions, resp.getPartitions()) &&
        Objects.equals(this.configs, resp.getConfigs());
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, keeping the two consistent.
    return Objects.hash(id, configName, mode, isValid, isRevalidating, getCreatedTimestamp(),
        getLastModifiedTimestamp(), partitions, configs);
  }

  @Override
  public String toString() {
    // Prints the raw Date values rather than the seconds the getters return.
    return "PropertyConfigResponse{" +
        "id=" + id +
        ", configName='" + configName + '\'' +
        ", displayName='" + displayName + '\'' +
        ", mode='" + mode + '\'' +
        ", isValid='" + isValid + '\'' +
        ", isRevalidating='" + isRevalidating + '\'' +
        ", createdTimestamp=" + createdTimestamp +
        ", lastModifiedTimestamp=" + lastModifiedTimestamp +
        ", partitions=" + partitions +
        ", configs=" + configs +
        '}';
  }
}
