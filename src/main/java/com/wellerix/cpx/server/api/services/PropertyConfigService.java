/*
 * Exposes REST endpoints over one shared property-config repository, passing each request to the
 * repository and turning the result into a Response through handleRequest. Every instance shares
 * the same static repository and the same static read/write lock. List, single-get and
 * revalidation-state reads hold the read lock, so they can run together. Create, update, delete,
 * revalidate, flag, reset and apply hold the write lock, so each runs alone and excludes all
 * readers. The constructor re-initialises the shared repository with its cluster each time an
 * instance is built.
 */
package com.wellerix.cpx.server.api.services;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.repositories.PropertyConfigRepository;
import com.wellerix.cpx.server.api.responses.ListPropertyConfigResponse;
import com.wellerix.cpx.server.api.responses.PropertyConfigResponse;
import com.wellerix.cpx.server.api.responses.RevalidationResponse;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.ResponseStatus;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

public class PropertyConfigService extends BaseService {

  /**
   * Static and taken from getInstance, so every PropertyConfigService instance, whatever cluster
   * it was built with, reads and writes the same repository.
   */
  private static final PropertyConfigRepository repository = PropertyConfigRepository.getInstance();
  /**
   * Static, so the lock is shared across all instances; it orders the endpoint calls against each
   * other, with readers running in parallel and any writer waiting until no reader or other writer
   * holds it.
   */
  private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private static final Lock readLock = readWriteLock.readLock();
  private static final Lock writeLock = readWriteLock.writeLock();

  private static final Logger LOGGER = Logger.getLogger(PropertyConfigService.class.getName());

  /**
   * Init runs inside the repository's monitor, so two constructions never initialise at the same
   * time; the read/write lock is not taken here, so init is ordered only against other
   * constructions.
   */
  public PropertyConfigService(ClusterEntity clusterEntity) {
    synchronized (repository) {
      repository.init(clusterEntity);
    }
  }

  /**
   * Create holds the write lock, so no list or get call can see the repository part-way through
   * adding the new config.
   */
  @POST
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return status of the request")
  @ApiResponses(value = { @ApiResponse(code = 201, message = "Successfully created property config",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response createPropertyConfig(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui )  {
    LOGGER.info("Received createPropertyConfigs request: url = " + ui.getRequestUri().toString());
    // The lock is taken before the try so that the finally block unlocks only a lock that was
    // actually acquired.
    writeLock.lock();
    try {
      return handleRequest(repository.createPropertyConfig(body));
    } catch (CpxServerException e) {
      // A CpxServerException from the repository is turned into a ResponseStatus carrying its
      // error code and message, so the caller gets an error response instead of an exception.
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } finally {
      writeLock.unlock();
    }
  }

  @GET
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return list of Property Configs") 
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully returned list of property config",
      response = ListPropertyConfigResponse.class, responseContainer = "list") })
  @Produces({ "application/json" })
  public Response listPropertyConfigs(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui)  {
    LOGGER.info("Received listPropertyConfigs request: url = " + ui.getRequestUri().toString());
    readLock.lock();
    try {
      return handleRequest(repository.listPropertyConfigs());
    } catch (CpxServerException e) {
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } finally {
      readLock.unlock();
    }
  }

  /**
   * A GET on "/revalidation" goes to getRevalidationState, not here, because JAX-RS prefers the
   * template with more literal characters; a non-numeric segment such as "/abc" cannot convert to
   * the int parameter, and JAX-RS answers that with 404.
   */
  @GET
  @Path("/{property-config-id}")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return info of a single Property Config")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully returned single property config",
      response = PropertyConfigResponse.class, responseContainer = "list") })
  @Produces({ "application/json" })
  public Response getPropertyConfigs(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui,
      @ApiParam(value = "" ,required=true) @PathParam("property-config-id") int configId )  {
    LOGGER.info("Received getPropertyConfigs request: url = " + ui.getRequestUri().toString());
    readLock.lock();
    try {
      return handleRequest(repository.getSinglePropertyConfig(configId));
    } catch (CpxServerException e) {
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Update and delete address a config by name, while the single GET uses an int id. This method
   * has no catch, so a CpxServerException leaves it and reaches the JAX-RS runtime; the finally
   * block still releases the write lock.
   */
  @PUT
  @Path("/{property-config-name}")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return status of the request")
  @ApiResponses(value = { @ApiResponse(code = 201, message = "Successfully updated property config",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response updatePropertyConfigs(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui,
      @ApiParam(value = "",required=true) @PathParam("property-config-name") String configName) 
          throws CpxServerException  {
    LOGGER.info("Received updatePropertyConfigs request: url = " + ui.getRequestUri().toString());
    writeLock.lock();
    try {
      return handleRequest(repository.updatePropertyConfig(configName, body));
    } finally {
      writeLock.unlock();
    }
  }

  @DELETE
  @Path("/{property-config-name}")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return status of the request")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully deleted property config",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response deletePropertyConfig(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui,
      @ApiParam(value = "" ,required=true) @PathParam("property-config-name") String configName) 
          throws CpxServerException  {
    LOGGER.info("Received deletePropertyConfigs request: url = " + ui.getRequestUri().toString());
    writeLock.lock();
    try {
      return handleRequest(repository.deletePropertyConfig(configName));
    } finally {
      writeLock.unlock();
    }
  }

  @GET
  @Path("/revalidation")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return global re-validation state")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully returned global re-validation state",
      response = RevalidationResponse.class) })
  @Produces({ "application/json" })
  public Response getRevalidationState(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui) {
    LOGGER.info("Received getRevalidationState request: url = "
        + ui.getRequestUri().toString());

    readLock.lock();
    try {
      // This is a static call on the repository class, not on the shared instance, but it still
      // holds the read lock, so it cannot interleave with a write-locked revalidate, enable or
      // reset call.
      return handleRequest(PropertyConfigRepository.getRevalidationState());
    } finally {
      readLock.unlock();
    }
  }

  @PUT
  @Path("/revalidation")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return status of the request")
  @ApiResponses(value = { @ApiResponse(code = 202, message = "Successfully started revalidation of all property configs",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response revalidatePropertyConfigs(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui)  {
    LOGGER.info("Received revalidatePropertyConfigs request: url = " + ui.getRequestUri().toString());
    writeLock.lock();
    try {
      // This holds the write lock for the whole call, so reads and other changes wait until the
      // revalidation call returns.
      return handleRequest(repository.reValidatePropertyConfigs());
    } finally {
      writeLock.unlock();
    }
  }

  @PUT
  @Path("/revalidation/enable")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return status of the request")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully enabled global revalidation flag",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response enableRevalidationFlag(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui)  {
    LOGGER.info("Received enableRevalidationFlag request: url = " + ui.getRequestUri().toString());
    writeLock.lock();
    try {
      return handleRequest(repository.enableRevalidationFlag());
    } finally {
      writeLock.unlock();
    }
  }


  @PUT
  @Path("/revalidation/reset")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return status of the request")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully reset revalidation state of all property configs",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response resetRevalidationPropertyConfigs(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui)  {
    LOGGER.info("Received resetRevalidationPropertyConfigs request: url = " + ui.getRequestUri().toString());
    writeLock.lock();
    try {
      return handleRequest(repository.resetRevalidationPropertyConfigs());
    } finally {
      writeLock.unlock();
    }
  }

  @POST
  @Path("/apply/{property-config-name}")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return status of the request")
  @ApiResponses(value = { @ApiResponse(code = 201, message = "Successfully applied property config",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response applyPropertyConfig(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui,
      @ApiParam(value = "" ,required=true) @PathParam("property-config-name") String configName)  {
    LOGGER.info("Received applyPropertyConfig request: url = " + ui.getRequestUri().toString());

    writeLock.lock();
    try {
      // Apply holds the write lock like the other changing calls, so a concurrent list or get sees
      // the repository either before or after the config is applied.
      return handleRequest(repository.applyPropertyConfig(configName));
    } finally {
      writeLock.unlock();
    }
  }



}
