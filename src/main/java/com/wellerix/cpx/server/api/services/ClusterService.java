/*
 * Serves the clusters of one environment as a JAX-RS sub-resource, which EnvironmentService
 * creates anew for each request with the environment name. The plain GET endpoints pass
 * ClusterRepository results to BaseService.handleRequest, so a null result becomes a 404. The
 * locators for scheduler, node labels, feature flags, property configs, scheduling rules and QM
 * settings first look the cluster up. When it is missing they throw NotFoundException; otherwise
 * they return a new service object that handles the rest of the path.
 */
package com.wellerix.cpx.server.api.services;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.repositories.ClusterRepository;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("clusters")
@Produces({"application/json"})
public class ClusterService extends BaseService {

    // Bound to the environment given to the constructor; every lookup in this class goes through
    // it.
    private ClusterRepository repository;

    public ClusterService(String environmentName) {
      repository = new ClusterRepository(environmentName);
    }

    /*
     * Get information about all clusters that are currently running.
     */
    @GET
    @Produces({"application/json"})
    @ApiOperation(value = "", notes = "Returns info about all clusters running in a specific environment", tags = {"cluster"})
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully returned all clusters information", response = ClusterEntity.class, responseContainer = "List")})
    public Response getAllClusters() {
        // No filtering happens here; if the repository returns null, handleRequest answers with a
        // 404.
        return handleRequest(repository.getAllClusters());
    }

    /**
     * GET /environments/{environmentName}/clusters/{clusterId}
     * Get information about a single cluster running in environment.
     */
    @GET
    @Path("/{clusterId}")
    @Produces({"application/json"})
    @ApiOperation(value = "", notes = "Returns info about a single cluster running in a specific environment", tags = {"cluster"})
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully returned single cluster information", response = ClusterEntity.class, responseContainer = "List")})
    public Response getCluster(@ApiParam(required = true) @PathParam("clusterId") String clusterId)
            throws NotFoundException {
        // Unlike the locators below, a missing cluster is not thrown here; it comes back as null,
        // which handleRequest turns into a 404 response.
        return handleRequest(repository.getCluster(clusterId));
    }

    @Path("/{clusterId}/resources/scheduler")
    public SchedulerService schedulerService(@ApiParam(required = true) @PathParam("clusterId") String clusterId) throws NotFoundException {
        // Locators carry no HTTP method annotation, so JAX-RS calls them to get the object whose
        // methods match the rest of the path. For example, GET .../clusters/c1/resources/scheduler
        // is handled by the returned SchedulerService.
        ClusterEntity clusterEntity = repository.getCluster(clusterId);
        if (clusterEntity != null) {
            return new SchedulerService(clusterEntity);
        }
        else {
            // Thrown rather than returned so JAX-RS answers 404 before any sub-resource is built.
            throw new NotFoundException("Cluster with cluster id:" + clusterId + " not found");
        }
    }

    @Path("/{clusterId}/resources/node-labels")
    public NodeLabelService nodeLabelService(@ApiParam(required = true) @PathParam("clusterId") String clusterId) throws NotFoundException {
        ClusterEntity clusterEntity = repository.getCluster(clusterId);
        if (clusterEntity != null) {
            // NodeLabelService's constructor initialises a static, shared repository with this
            // cluster, so each request here re-initialises that shared state with the requested
            // cluster.
            return new NodeLabelService(clusterEntity);
        }
        else {
            throw new NotFoundException("Cluster with cluster id:" + clusterId + " not found");
        }
    }

    /**
     * GET /environments/{environmentName}/clusters/{clusterId}/healthcheck
     * Returns the health status for services.
     */
    @GET
    @Path("/{clusterId}/healthcheck")
    @Produces({"application/json"})
    @ApiOperation(value = "", notes = "Returns the health status for services", tags = {"cluster"})
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully returned the health status for services", response = Map.class, responseContainer = "List")})
    public Response getHealthCheck(
            @ApiParam(required = true) @PathParam("clusterId") String clusterId) {
        // No existence check is made first; the repository's result for this id goes straight to
        // handleRequest, and null becomes a 404.
        return handleRequest(repository.getHealthCheck(clusterId));
    }



    /**
     * Sub-resource for /environments/{environmentName}/clusters/{clusterId}/resources/feature-flags
     */
    @Path("/{clusterId}/resources/feature-flags")
    public FeatureFlagService featureFlagService(@ApiParam(required = true) @PathParam("clusterId") String clusterId) throws NotFoundException {
        ClusterEntity clusterEntity = repository.getCluster(clusterId);
        if (clusterEntity != null) {
            // The cluster is only checked for existence; FeatureFlagService takes no cluster and
            // reads the application-wide properties instead.
            return new FeatureFlagService();
        }
        else {
            throw new NotFoundException("Cluster with cluster id:" + clusterId + " not found");
        }
    }


    @Path("/{clusterId}/resources/propertyConfigs")
    public PropertyConfigService propertyConfigService(@ApiParam(required = true) @PathParam("clusterId") String clusterId) throws NotFoundException {
        ClusterEntity clusterEntity = repository.getCluster(clusterId);
        if (clusterEntity != null) {
            // Unlike the feature-flag locator, the looked-up entity is handed on, so the property
            // configs are tied to this cluster.
            return new PropertyConfigService(clusterEntity);
        }
        else {
            throw new NotFoundException("Cluster with cluster id:" + clusterId + " not found");
        }
    }

    @Path("/{clusterId}/resources/schedulingRules")
    public SchedulingRuleService schedulingRuleService(@ApiParam(required = true) @PathParam("clusterId") String clusterId) throws NotFoundException {
        ClusterEntity clusterEntity = repository.getCluster(clusterId);
        if (clusterEntity != null) {
            return new SchedulingRuleService(clusterEntity);
        }
        else {
            throw new NotFoundException("Cluster with cluster id:" + clusterId + " not found");
        }
    }

    @Path("/{clusterId}/resources/qmsettings")
    public QMSettingsService qmSettingsService(@ApiParam(required = true) @PathParam("clusterId") String clusterId) throws NotFoundException {
        ClusterEntity clusterEntity = repository.getCluster(clusterId);
        if (clusterEntity != null) {
            // As with feature flags, the cluster only has to exist; QMSettingsService is built
            // without it.
            return new QMSettingsService();
        }
        else {
            throw new NotFoundException("Cluster with cluster id:" + clusterId + " not found");
        }
    }
}
