package com.wellerix.cpx.server.api.entities;

import java.util.Objects;

/**
 * A global config of a property config: {name, value}.
 */
public class ConfigEntity {
  private String name;
  private String value;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ConfigEntity that = (ConfigEntity) o;
    return Objects.equals(name, that.name) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, value);
  }

  /**
   * Written without double quotes, as it is embedded inside a quoted string of the CM store text.
   */
  @Override
  public String toString() {
    return "{name=" + name + ", value=" + value + "}";
  }
}
