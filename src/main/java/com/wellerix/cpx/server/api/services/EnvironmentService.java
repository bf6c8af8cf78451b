/*
 * Root resource at /environments. The @Singleton annotation keeps one instance, so its repository
 * is shared by all requests. It lists environments, returns one by name or throws
 * NotFoundException for a 404, and hands /environments/{name}/clusters paths to a new
 * ClusterService bound to that name.
 */
package com.wellerix.cpx.server.api.services;

import com.wellerix.cpx.server.api.entities.EnvironmentEntity;
import com.wellerix.cpx.server.api.repositories.EnvironmentRepository;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;


import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("environments")
@Produces({"application/json"})
@Singleton
public class EnvironmentService extends BaseService {
    // Created once with the singleton instance and used by every request.
    private EnvironmentRepository repository = new EnvironmentRepository();
    private static final Logger logger = Logger.getLogger(EnvironmentRepository.class.getName());

    @GET
    @ApiOperation(value = "", notes = "Returns a list of environments", tags = {"controlplane"})
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully returned a list of environments", response = EnvironmentEntity.class, responseContainer = "List")})
    public Response getEnvironments() {
        return handleRequest(repository.getAllEnvironments());
    }

    @GET
    @Path("/{environmentName}")
    @ApiOperation(value = "", notes = "Returns information about environmentName", tags = {"environment"})
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully returned environment information", response = EnvironmentEntity.class, responseContainer = "List")})
    public Response getEnvironment(@ApiParam(value = "", required = true) @PathParam("environmentName") String environmentName)
            throws NotFoundException {
        logger.info("***********  Inside getEnvironment  ************* ");
        EnvironmentEntity environmentEntity = repository.getEnvironment(environmentName);

        if (environmentEntity != null) {
            return handleRequest(environmentEntity);
        } else {
            // A missing environment is thrown rather than passed to handleRequest as null. The 404
            // therefore comes from JAX-RS exception handling, not from a ResponseStatus body.
            throw new NotFoundException("Environment with environment name " + environmentName + " not found");
        }
    }

    @Path("/{environmentName}/clusters")
    public ClusterService getClusterService(@ApiParam(value = "", required = true) @PathParam("environmentName") String environmentName)
    {
        logger.info("***********  Inside getEnvironment  ************* ");
        // A new locator result for each request. The name is not checked against the repository
        // here, so an unknown name reaches ClusterRepository as given.
        return new ClusterService(environmentName);
    }
}
