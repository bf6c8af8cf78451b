/*
 * Serves the scheduler's configuration over JAX-RS: global configs, partitions, queues, config
 * versions, property metadata, a batch update and whole-system state. Apart from OPTIONS and the
 * two safemode handlers, each handler logs the request URI, takes a lock, passes its path, query
 * and body values to the shared SchedulerRepository singleton, and wraps the result with
 * handleRequest from BaseService. One static read-write lock covers every instance. Reads can
 * therefore run side by side, while config, queue and batch changes run one at a time and block
 * reads. Each new instance initialises the repository with its cluster entity before any handler
 * runs.
 */
package com.wellerix.cpx.server.api.services;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerQueueEntity;
import com.wellerix.cpx.server.api.repositories.SchedulerRepository;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

/**
 * Holds no per-instance state. The repository, the locks and the logger are all static, so every
 * instance serves the same data under the same locking.
 */
public class SchedulerService extends BaseService {
  /**
   * Fetched once when the class loads. Every instance and every request uses this same object, so
   * whatever init last received is what all handlers see.
   */
  private static final SchedulerRepository repository =
      SchedulerRepository.getInstance();

  /**
   * Static so the locking spans all instances of the service, not just one. Read handlers take
   * readLock and mutating handlers take writeLock. A writer waits until every current reader has
   * released, and new readers wait while a writer holds it.
   */
  private final static ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  /**
   * Taken by the GET handlers. Several threads can hold it at once, so reads do not serialise each
   * other.
   */
  private final static Lock readLock = readWriteLock.readLock();
  /**
   * Exclusive. While one thread holds it, no other thread can hold this lock or readLock.
   */
  private final static Lock writeLock = readWriteLock.writeLock();
  private final static Logger LOGGER = Logger.getLogger(SchedulerService.class.getName());

  /**
   * Runs repository.init with the given entity each time an instance is built, even though the
   * repository is shared. Synchronising on the repository object keeps two constructors from
   * running init at once. This monitor is separate from readWriteLock, so it does not order init
   * against handlers already running on other instances.
   */
  public SchedulerService(ClusterEntity entity) {
    synchronized (repository) {
      repository.init(entity);
    }
  }

  /**
   * Reads the global scheduler configs. The body and headers parameters are accepted but not used.
   */
  @GET
  @Path("/configs")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Returns global scheduler configs",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully returned scheduler configs",
      response = Object.class,
      responseContainer = "List")})
  public Response getSchedulerConfigs(String body,
      @Context HttpHeaders headers, @Context UriInfo ui) {

    LOGGER.info("Received getSchedulerConfigs request: url = " + ui.getRequestUri().toString());

    // Locking before the try means an exception from lock() skips the unlock in finally. Because
    // finally runs after the return expression, both the repository call and handleRequest
    // complete while the lock is still held.
    readLock.lock();
    try {
      return handleRequest(repository.getSchedulerConfigs());
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Replaces the global scheduler configs with the raw request body. The body is passed unparsed,
   * so its format is whatever modifySchedulerConfigs expects.
   */
  @PUT
  @Path("/configs")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Change global scheduler configs",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully changed scheduler configs",
      response = Object.class,
      responseContainer = "List")})
  public Response putSchedulerConfigs(String body,
      @Context HttpHeaders headers, @Context UriInfo ui) {

    LOGGER.info("Received putSchedulerConfigs request: url = " + ui.getRequestUri().toString());

    // getQueryParameters().get returns null only when the key is absent. "?validate" with no value
    // still yields a non-null list and logs the warning. Either way the parameter is not passed on
    // and the update goes ahead.
    if (ui.getQueryParameters().get("validate") != null) {
      LOGGER.warn("Validation request is sent from the client with \"validate\" query param" +
        " for batch queue update request. Since validation is taken care by QM BE, this request is not required and " +
        "is deprecated.");
    }

    // Like validate, startsafemode only triggers a warning. It does not change what is sent to the
    // repository.
    if (ui.getQueryParameters().get("startsafemode") != null) {
      LOGGER.warn("Validation request is sent from the client with \"safemode\" query param" +
        " for put scheduler configs. Since cm store sync and validation is taken care by QM BE, this param is not " +
        "required and is deprecated.");
    }

    // Exclusive for the whole modify-and-respond step, so no reader can observe a half-applied
    // change made through this service.
    writeLock.lock();
    try {
      return handleRequest(repository.modifySchedulerConfigs(body));
    } finally {
      writeLock.unlock();
    }
  }



  /**
   * Lists every scheduler partition. It takes no filter, so all partitions come from a single
   * repository call.
   */
  @GET
  @Path("/partitions")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Returns a list of partitions",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully returned all scheduler partitions",
      response = SchedulerQueueEntity.class,
      responseContainer = "List")})
  public Response getSchedulerPartitions(String body,
      @Context HttpHeaders headers, @Context UriInfo ui) {

    LOGGER.info("Received getSchedulerPartitions request: url = "
        + ui.getRequestUri().toString());

    readLock.lock();
    try {
      return handleRequest(repository.getAllSchedulerPartitions());
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Lists the queues of one partition. The path has no leading slash, but JAX-RS resolves it
   * relative to the resource either way, just like "/configs".
   */
  @GET
  @Path("partitions/{partitionName}/queues")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Returns info about all yarn scheduler queues",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully returned all queue information",
      response = SchedulerQueueEntity.class,
      responseContainer = "List")})
  public Response getSchedulerQueues(String body,
                                     @Context HttpHeaders headers,
                                     @Context UriInfo ui,
                                     @ApiParam(required = true)
                                     @PathParam("partitionName") String partitionName) {

    LOGGER.info("Received getSchedulerQueues request: url = " + ui.getRequestUri().toString());

    readLock.lock();
    try {
      return handleRequest(repository.getAllSchedulerQueues(partitionName));
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Fetches one queue, identified by partition plus queue path. The declared NotFoundException is
   * not thrown here; any such exception would have to come from the repository or handleRequest.
   */
  @GET
  @Path("partitions/{partitionName}/queues/{queuePath}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Returns info about a yarn scheduler queue",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully returned queue information",
      response = SchedulerQueueEntity.class,
      responseContainer = "List")})
  public Response getSchedulerQueue(String body,
                                    @Context HttpHeaders headers,
                                    @Context UriInfo ui,
                                    @ApiParam(required = true)
                                    @PathParam("partitionName") String partitionName,
                                    @ApiParam(required = true)
                                    @PathParam("queuePath") String queuePath) throws NotFoundException {

    // The {queuePath} template matches a single path segment, so a multi-segment queue path must
    // arrive encoded within that segment.
    LOGGER.info("Received getSchedulerQueue request: url = " + ui.getRequestUri().toString());

    readLock.lock();
    try {
      return handleRequest(repository.getSchedulerQueue(partitionName, queuePath));
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Updates one queue's properties or state from the request body. It follows the same pattern as
   * the other mutating handlers: warn on the deprecated flags, then apply the change under
   * writeLock.
   */
  @PUT
  @Path("partitions/{partitionName}/queues/{queuePath}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Changes queue properties or its state",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully changed the queue property/state",
      response = SchedulerQueueEntity.class,
      responseContainer = "List")})
  public Response modifyQueueProperties(String body,
      @Context HttpHeaders headers, @Context UriInfo ui,
      @ApiParam(required = true)
      @PathParam("partitionName") String partitionName,
      @ApiParam(required = true)
      @PathParam("queuePath") String queuePath) {
    LOGGER.info("Received modifyQueueProperties request: url = " + ui.getRequestUri().toString());

    // Only logs a warning. The request is not rejected and no validation is done here.
    if (ui.getQueryParameters().get("validate") != null) {
      LOGGER.warn("Validation request is sent from the client with \"validate\" query param" +
        " for updating a queue. Since validation is taken care by QM BE, this param is not required and " +
        "is deprecated.");
    }

    if (ui.getQueryParameters().get("startsafemode") != null) {
      LOGGER.warn("Validation request is sent from the client with \"safemode\" query param" +
        " for modify queue. Since cm store sync and validation is taken care by QM BE, this param is not required and " +
        "is deprecated.");
    }

    // Serialises this queue change with the config, add, delete and batch changes, and with all
    // reads.
    writeLock.lock();
    try {
      return handleRequest(repository.modifyQueueProperties(partitionName, queuePath, body));
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Creates a queue at the given partition and path from the body. The 201 in the annotations is
   * only documentation; the actual status comes from handleRequest.
   */
  @POST
  @Path("partitions/{partitionName}/queues/{queuePath}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Adds a new queue",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 201,
      message = "Successfully added a new queue",
      response = SchedulerQueueEntity.class,
      responseContainer = "List")})
  public Response addSchedulerQueue(String body,
      @Context HttpHeaders headers, @Context UriInfo ui,
      @ApiParam(required = true)
      @PathParam("partitionName") String partitionName,
      @ApiParam(required = true)
      @PathParam("queuePath") String queuePath) {

    LOGGER.info("Received addSchedulerQueue request: url = " + ui.getRequestUri().toString());

    if (ui.getQueryParameters().get("validate") != null) {
      LOGGER.warn("Validation request is sent from the client with \"validate\" query param" +
        " for adding a queue. Since validation is taken care by QM BE, this param is not required and " +
        "is deprecated.");
    }

    if (ui.getQueryParameters().get("startsafemode") != null) {
      LOGGER.warn("Validation request is sent from the client with \"safemode\" query param" +
        " for add queue. Since cm store sync and validation is taken care by QM BE, this param is not required and " +
        "is deprecated.");
    }

    // Serialises against the other mutations, so two concurrent adds of the same path reach the
    // repository one after the other.
    writeLock.lock();
    try {
      return handleRequest(repository.addQueue(partitionName, queuePath, body));
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Removes a queue. Unlike the other mutations, it also forwards the optional "message" query
   * value, which is null when the parameter is absent.
   */
  @DELETE
  @Path("partitions/{partitionName}/queues/{queuePath}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Deletes a queue",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 202,
      message = "Successfully deleted the queue",
      response = SchedulerQueueEntity.class,
      responseContainer = "List")})
  public Response deleteSchedulerQueue(String body,
                                       @Context HttpHeaders headers,
                                       @Context UriInfo ui,
                                       @ApiParam(required = true)
                                       @PathParam("partitionName") String partitionName,
                                       @ApiParam(required = true)
                                       @PathParam("queuePath") String queuePath,
                                       @QueryParam("message") String message) {

    LOGGER.info("Received deleteSchedulerQueue request: url = " + ui.getRequestUri().toString());

    if (ui.getQueryParameters().get("validate") != null) {
      LOGGER.warn("Validation request is sent from the client with \"validate\" query param" +
        " for deleting queue. Since validation is taken care by QM BE, this param is not required and " +
        "is deprecated.");
    }

    if (ui.getQueryParameters().get("startsafemode") != null) {
      LOGGER.warn("Validation request is sent from the client with \"safemode\" query param" +
        " for deleting queue. Since cm store sync and validation is taken care by QM BE, this param is not required and " +
        "is deprecated.");
    }

    writeLock.lock();
    try {
      // Argument order is partition, queue path, body, then message. The body of a DELETE may be
      // empty.
      return handleRequest(repository.deleteQueue(partitionName, queuePath, body, message));
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Answers OPTIONS on the queue path by passing an empty string to handleRequest. It takes no
   * lock because it never touches the repository.
   */
  @OPTIONS
  @Path("partitions/{partitionName}/queues/{queuePath}")
  public Response optionsSchedulerRequest() {
    return handleRequest("");
  }

  /**
   * Pages through saved config versions. limit and offset are boxed Integers, so a missing
   * parameter arrives as null rather than 0, and the repository decides what null means.
   */
  @GET
  @Path("versions")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Gets all scheduler versions or get the latest version",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully returned all versions or the latest version",
      response = Object.class,
      responseContainer = "List")})
  public Response getSchedulerVersions(String body,
                                      @Context HttpHeaders headers, @Context UriInfo ui,
                                      @QueryParam("limit") Integer limit,
                                      @QueryParam("offset") Integer offset) {

    LOGGER.info("Received getSchedulerVersions request: url = " + ui.getRequestUri().toString());

    readLock.lock();
    try {
      return handleRequest(repository.getSchedulerVersions(limit, offset));
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Fetches one version by id. Because versionId is a primitive int path parameter, JAX-RS has to
   * convert the segment before the method can be called, so a non-numeric segment never gets here.
   */
  @GET
  @Path("versions/{versionId}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Gets all scheduler versions or get the latest version",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully returned all versions or the latest version",
      response = Object.class,
      responseContainer = "List")})
  public Response getSchedulerVersion(String body,
                                       @Context HttpHeaders headers,
                                       @Context UriInfo ui,
                                       @ApiParam(required = true)
                                         @PathParam("versionId") int versionId) {
    LOGGER.info("Received getSchedulerVersion request: url = " + ui.getRequestUri().toString());

    readLock.lock();
    try {
      return handleRequest(repository.getSchedulerVersion(versionId));
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Returns the full stored data for one version, as opposed to the summary that
   * getSchedulerVersion returns.
   */
  @GET
  @Path("versions/{versionId}/versionData")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Gets complete version info",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully return info for a specific version",
      response = Object.class,
      responseContainer = "List")})
  public Response getSchedulerVersionData(String body,
      @Context HttpHeaders headers, @Context UriInfo ui,
      @ApiParam(required = true)
        @PathParam("versionId") int versionId) {

    LOGGER.info("Received getSchedulerVersionData request: url = " + ui.getRequestUri().toString());

    readLock.lock();
    try {
      return handleRequest(repository.getSchedulerVersionData(versionId));
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Describes the configurable queue properties rather than their current values. It is read-only,
   * so it takes readLock.
   */
  @GET
  @Path("queueConfigProperties")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Gets information about queue config properties ",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully return info for queue config properties",
      response = Object.class,
      responseContainer = "List")})
  public Response getQueueConfigProperties(String body,
                                      @Context HttpHeaders headers, @Context UriInfo ui) {

    LOGGER.info("Received getQueueConfigProperties request: url = " + ui.getRequestUri().toString());

    readLock.lock();
    try {
      return handleRequest(repository.getQueueConfigsInfo());
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Same as getQueueConfigProperties, but for the global scheduler properties.
   */
  @GET
  @Path("schedulerConfigsInfo")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Gets information about global scheduler config properties ",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully return info for scheduler config properties",
      response = Object.class,
      responseContainer = "List")})
  public Response getSchedulerConfigsInfo(String body,
                                           @Context HttpHeaders headers, @Context UriInfo ui) {

    LOGGER.info("Received getSchedulerConfigsInfo request: url = " + ui.getRequestUri().toString());

    readLock.lock();
    try {
      return handleRequest(repository.getSchedulerConfigsInfo());
    } finally {
      readLock.unlock();
    }
  }

  /**
   * The start and end query values are bound but never read. The handler only takes writeLock and
   * answers 405 Method Not Allowed.
   */
  @PUT
  @Path("safemode")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Change safemode state",
          tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
          message = "Successfully changed scheduler configs",
          response = Object.class,
          responseContainer = "List")})
  public Response putSafemode(String body,
                                       @Context HttpHeaders headers, @Context UriInfo ui,
                                       @QueryParam("start") String start,
                                       @QueryParam("end") String end) {
    LOGGER.info("Received putSafemode request: url = " + ui.getRequestUri().toString());

    writeLock.lock();
    try {
      // Built inside the try, so the lock is held, and released in finally, even though no shared
      // state is touched.
      return Response.status(Response.Status.METHOD_NOT_ALLOWED).build();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Always answers 405 Method Not Allowed under readLock. Nothing is read from the repository.
   */
  @GET
  @Path("safemode")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Get safemode state",
          tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
          message = "Successfully changed scheduler configs",
          response = Object.class,
          responseContainer = "List")})
  public Response getSafemode(String body,
                              @Context HttpHeaders headers, @Context UriInfo ui) {
    LOGGER.info("Received putSafemode request: url = " + ui.getRequestUri().toString());

    readLock.lock();
    try {
      return Response.status(Response.Status.METHOD_NOT_ALLOWED).build();
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Applies queue and global config changes together by passing the whole body to batchOperation.
   * Because this runs under writeLock, no read can see the batch partway applied.
   */
  @PUT
  @Path("batch")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Changes queue properties and scheduler configs in batch mode ",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully changed the queue property and scheduler configs",
      response = SchedulerQueueEntity.class,
      responseContainer = "List")})
  public Response modifyConfigs(String body, @Context HttpHeaders headers,
                                              @Context UriInfo ui) {

    LOGGER.info("Received batch operation request: url = " + ui.getRequestUri().toString());

    // As in the other mutating handlers, the deprecated validate and startsafemode flags are only
    // logged. They never reach batchOperation.
    if (ui.getQueryParameters().get("validate") != null) {
      LOGGER.warn("Validation request is sent from the client with \"validate\" query param" +
        " for batch queue update request. Since validation is taken care by QM BE, this request is not required and " +
        "is deprecated.");
    }

    if (ui.getQueryParameters().get("startsafemode") != null) {
      LOGGER.warn("Validation request is sent from the client with \"safemode\" query param" +
        " for batch update call. Since cm store sync and validation is taken care by QM BE, this param is not required and " +
        "is deprecated.");
    }

    writeLock.lock();
    try {
      return handleRequest(repository.batchOperation(body));
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Returns the repository's complete system state in one call under readLock, so the snapshot
   * cannot interleave with a change made through this service.
   */
  @GET
  @Path("state")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "", notes = "Returns entire system state",
      tags = "datacenter")
  @ApiResponses(value = {@ApiResponse(code = 200,
      message = "Successfully returned entire system state",
      response = SchedulerQueueEntity.class,
      responseContainer = "List")})
  public Response getSystemState(String body, @Context HttpHeaders headers,
                                              @Context UriInfo ui) {

    LOGGER.info("Received getSystemState request: url = " + ui.getRequestUri().toString());

    readLock.lock();
    try {
      return handleRequest(repository.getSystemState());
    } finally {
      readLock.unlock();
    }
  }


}
