/*
 * Sub-resource that returns the feature flags derived from the application's global properties;
 * ClusterService reaches it only after the cluster is found. The repository and the lock are
 * static, so all instances share them.
 */
package com.wellerix.cpx.server.api.services;

import com.wellerix.cpx.server.ComputeExperienceApp;
import com.wellerix.cpx.server.api.entities.resource_entities.FeatureFlagEntity;
import com.wellerix.cpx.server.api.repositories.FeatureFlagRepository;
import com.wellerix.cpx.server.api.utils.ResponseStatus;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

public class FeatureFlagService extends BaseService {

    private static final FeatureFlagRepository repository = new FeatureFlagRepository();
    private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private static final Lock readLock = readWriteLock.readLock();
    private final static Logger LOGGER = Logger.getLogger(SchedulerService.class.getName());
    /**
     * GET: get list of feature flags
     */
    @GET
    @Produces({"application/json"})
    @ApiOperation(
            value = "",
            notes = "Returns list of Feature Flags"
    )
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully returned list of Feature Flags", response = FeatureFlagEntity.class, responseContainer = "List")})

    public Response getFeatureFlags(
            String body,
            @Context HttpHeaders headers,
            @Context UriInfo ui) {
        LOGGER.info("Received getFeatureFlags request: url = " + ui.getRequestUri().toString());
        // Locked before the try block, so the unlock in finally runs only once the lock is
        // actually held.
        readLock.lock();
        try {
            return handleRequest(repository.getFeatureFlags(ComputeExperienceApp.properties));
        } catch(Exception e) {
            // Any failure, checked or unchecked, becomes a 400 whose body is built from the
            // exception message.
            return handleRequest(new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()));
        } finally {
            readLock.unlock();
        }
    }
}
