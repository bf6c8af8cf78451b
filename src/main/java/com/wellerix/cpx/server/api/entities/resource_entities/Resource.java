package com.wellerix.cpx.server.api.entities.resource_entities;

/**
 * Common interface for resource entities.
 */
public interface Resource {

}
