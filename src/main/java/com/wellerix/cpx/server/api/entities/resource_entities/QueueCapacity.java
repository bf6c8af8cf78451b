/*
 * Holds a queue capacity as a percentage string and a name-to-value resource map. The map can be
 * written as bracketed text such as [memory=1024,vcores=2] and read back from it. The two
 * no-argument-style constructors start with an empty LinkedHashMap, so entries keep insertion
 * order.
 */
package com.wellerix.cpx.server.api.entities.resource_entities;

import java.util.LinkedHashMap;
import java.util.Map;

public class QueueCapacity {
  private String percentage;
  private Map<String, String> resource;

  public QueueCapacity() {
    resource = new LinkedHashMap<>();
  }

  public QueueCapacity(String percentage) {
    this.percentage = percentage;
    this.resource = new LinkedHashMap<>();
  }

  public QueueCapacity(Map<String, String> resource) {
    this.percentage = "";
    // The given map is stored as is, and the percentage becomes an empty string rather than null.
    this.resource = resource;
  }

  public String getPercentage() {
    return percentage;
  }

  public void setPercentage(String percentage) {
    this.percentage = percentage;
  }

  public Map<String, String> getResource() {
    return resource;
  }

  public void setResource(Map<String, String> resource) {
    this.resource = resource;
  }

  public String resourceToString() {
    StringBuilder sb = new StringBuilder();
    String prefix = "";
    sb.append("[");
    for (Map.Entry<String, String> kv : resource.entrySet()) {
      sb.append(prefix).append(kv.getKey()).append("=").append(kv.getValue());
      prefix = ",";
    }
    sb.append("]");
    return sb.toString();
  }

  public void stringToResource(String input) {
    // The first and last characters are stripped and the rest is split on commas. Entries are
    // merged into the existing map, not replacing it. An item without '=' makes kv[1] throw
    // ArrayIndexOutOfBoundsException.
    String[] resources = input.substring(1, input.length() - 1).split(",");
    for (String item: resources) {
      // an empty list "[]" yields a single empty item
      if (item.isEmpty()) {
        continue;
      }
      String[] kv = item.split("=");
      resource.put(kv[0], kv[1]);
    }
  }

  @Override
  public String toString() {
    return "{\"percentage\" : \""
        + percentage
        + "\", \"resource\" : "
        + "\"" + resource + "\""
        + '}';
  }
}
