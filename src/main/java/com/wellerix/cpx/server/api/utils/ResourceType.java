/*
 * Lists the two kinds of resource, cluster and environment.
 */
package com.wellerix.cpx.server.api.utils;

public enum ResourceType {
  CLUSTER,
  ENVIRONMENT
}
