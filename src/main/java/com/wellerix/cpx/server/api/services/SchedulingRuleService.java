/*
 * Serves the scheduling rules over REST: create, list, get by id, update and delete by name, look
 * up conflicts over a time window and accept them, plus the scheduler startup error and the
 * execution history. Each handler logs the request URI, takes the shared read or write lock, calls
 * the one shared repository, passes its result to handleRequest, and releases the lock in finally.
 * Where a handler catches failures, CpxServerException keeps its own code, while bad times, a
 * missing log file and other I/O errors map to 400, 404 and 500. Constructing a service re-runs
 * the repository's init with the given cluster.
 */
package com.wellerix.cpx.server.api.services;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.repositories.SchedulingRuleRepository;
import com.wellerix.cpx.server.api.responses.SchedulingRuleConflictResponse;
import com.wellerix.cpx.server.api.responses.SchedulingRuleResponse;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.ResponseStatus;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.FileNotFoundException;
import java.io.IOException;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

public class SchedulingRuleService extends BaseService {

  /**
   * One repository instance is shared by every service instance, so all requests in this JVM work
   * on the same scheduling rules.
   */
  private static final SchedulingRuleRepository repository = SchedulingRuleRepository.getInstance();
  /**
   * Create, update, delete and accepting conflicts take the write side and run one at a time;
   * the reads take the read side and may overlap.
   */
  private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  /**
   * The default constructor makes a non-fair lock, so a waiting writer is not guaranteed to go
   * ahead of readers that arrive later.
   */
  private static final Lock readLock = readWriteLock.readLock();
  private static final Lock writeLock = readWriteLock.writeLock();

  private static final Logger LOGGER = Logger.getLogger(SchedulingRuleService.class.getName());

  public SchedulingRuleService(ClusterEntity clusterEntity) {
    // Init runs inside a monitor on the repository, not under the write lock, so it can overlap a
    // request that already holds either lock. Two constructions at the same time still run init
    // one after the other.
    synchronized (repository) {
      repository.init(clusterEntity);
    }
  }

  @POST
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return status of the request")
  @ApiResponses(value = { @ApiResponse(code = 201, message = "Successfully created scheduling rule",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response createSchedulingRule(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui)  {
    // Each handler logs the full request URI, query string included, before it locks.
    LOGGER.info("Received createSchedulingRule request: url = " + ui.getRequestUri().toString());
    // The lock is taken before entering try, so the finally block only unlocks a lock this thread
    // holds.
    writeLock.lock();
    try {
      // The body is passed on as the raw request string. Both the repository's result and a
      // failure turned into a ResponseStatus go through handleRequest.
      return handleRequest(repository.createSchedulingRule(body));
    } catch (CpxServerException e) {
      // The exception's own error code and message become the status that is returned.
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } finally {
      writeLock.unlock();
    }
  }

  @GET
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return list of Scheduling Rules")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully returned list of scheduling rules",
      response = SchedulingRuleResponse.class, responseContainer = "list") })
  @Produces({ "application/json" })
  public Response listSchedulingRules(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui)  {
    LOGGER.info("Received listSchedulingRules request: url = " + ui.getRequestUri().toString());
    // Read lock: listing may run alongside other reads but waits for any create, update, delete or
    // acceptance in progress.
    readLock.lock();
    try {
      return handleRequest(repository.getSchedulingRules());
    } catch (CpxServerException e) {
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } finally {
      readLock.unlock();
    }
  }

  /**
   * rule-id is bound as an int, so JAX-RS rejects a non-numeric segment with 404 before this
   * method runs. Update and delete below take the rule name instead.
   */
  @GET
  @Path("/{rule-id}")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return info of a single Scheduling Rule")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully returned single scheduling rule",
      response = SchedulingRuleResponse.class) })
  @Produces({ "application/json" })
  public Response getSchedulingRule(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui,
      @ApiParam(value = "" ,required=true) @PathParam("rule-id") int ruleId)  {
    LOGGER.info("Received getSchedulingRule request: url = " + ui.getRequestUri().toString());
    readLock.lock();
    try {
      return handleRequest(repository.getSchedulingRule(ruleId));
    } catch (CpxServerException e) {
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } finally {
      readLock.unlock();
    }
  }

  /**
   * This PUT and the DELETE below share the /{rule-name} template and are told apart only by HTTP
   * method.
   */
  @PUT
  @Path("/{rule-name}")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return status of the request")
  @ApiResponses(value = { @ApiResponse(code = 201, message = "Successfully updated scheduling rule",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response updateSchedulingRule(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui,
      @ApiParam(value = "",required=true) @PathParam("rule-name") String ruleName)  {
    LOGGER.info("Received updateSchedulingRule request: url = " + ui.getRequestUri().toString());
    writeLock.lock();
    try {
      return handleRequest(repository.updateSchedulingRule(ruleName, body));
    } catch (CpxServerException e) {
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } finally {
      writeLock.unlock();
    }
  }

  @DELETE
  @Path("/{rule-name}")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return status of the request")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully deleted scheduling rule",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response deleteSchedulingRule(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui,
      @ApiParam(value = "" ,required=true) @PathParam("rule-name") String ruleName)  {
    LOGGER.info("Received deleteSchedulingRule request: url = " + ui.getRequestUri().toString());
    writeLock.lock();
    try {
      return handleRequest(repository.deleteSchedulingRule(ruleName));
    } catch (CpxServerException e) {
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Under /conflicts the rule name is the second path segment, so these requests never reach the
   * one-segment /{rule-id} and /{rule-name} handlers.
   */
  @GET
  @Path("/conflicts/{rule-name}")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return the conflicts of a Scheduling Rule between two instants (epoch milliseconds)")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully returned scheduling conflicts",
      response = SchedulingRuleConflictResponse.class, responseContainer = "list") })
  @Produces({ "application/json" })
  public Response getSchedulingRuleConflicts(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui,
      @ApiParam(value = "" ,required=true) @PathParam("rule-name") String ruleName,
      @QueryParam("startTime") String startTime,
      @QueryParam("endTime") String endTime)  {
    LOGGER.info("Received getSchedulingRuleConflicts request: url = " + ui.getRequestUri().toString());
    readLock.lock();
    try {
      // startTime and endTime are passed on as raw query text; either one left out of the URL
      // arrives as null.
      return handleRequest(repository.getSchedulingRuleConflicts(ruleName, startTime, endTime));
    } catch (CpxServerException e) {
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } catch (NumberFormatException e) {
      // A start or end time that fails number parsing, such as startTime=abc, is answered with 400
      // instead of escaping as a server error.
      return handleRequest(new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(),
          "Invalid start or end time: " + e.getMessage()));
    } finally {
      readLock.unlock();
    }
  }

  @PUT
  @Path("/conflicts/{rule-name}")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Accept the conflicts of a Scheduling Rule")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully accepted scheduling conflicts",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response acceptSchedulingConflicts(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui,
      @ApiParam(value = "" ,required=true) @PathParam("rule-name") String ruleName)  {
    LOGGER.info("Received acceptSchedulingConflicts request: url = " + ui.getRequestUri().toString());
    // Takes the write lock, so acceptance never overlaps a create, update, delete or any read.
    writeLock.lock();
    try {
      return handleRequest(repository.acceptSchedulingConflicts(ruleName));
    } catch (CpxServerException e) {
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * /startupError is a literal path, so a GET for it is routed here rather than to the /{rule-id}
   * handler.
   */
  @GET
  @Path("/startupError")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return the Quartz scheduler startup error, if any")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully returned the startup error",
      response = ResponseStatus.class) })
  @Produces({ "application/json" })
  public Response getSchedulerStartupError(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui)  {
    LOGGER.info("Received getSchedulerStartupError request: url = " + ui.getRequestUri().toString());
    readLock.lock();
    try {
      // Unlike the other handlers, nothing is caught here; any exception goes to the container
      // after finally releases the read lock.
      return handleRequest(repository.getSchedulerStartupError());
    } finally {
      readLock.unlock();
    }
  }

  @GET
  @Path("/history")
  @ApiOperation(value = "", tags = {"datacenter"}, notes="Return the execution log of the Scheduling Rules between two dates (yyyy-MM-dd)")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully returned the execution log") })
  @Produces({ "application/json" })
  public Response getExecutionHistory(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui,
      @QueryParam("fromDate") String fromDate,
      @QueryParam("toDate") String toDate)  {
    LOGGER.info("Received getExecutionHistory request: url = " + ui.getRequestUri().toString());
    readLock.lock();
    try {
      // fromDate and toDate arrive as raw yyyy-MM-dd text, or null when left out, and this method
      // hands them to the repository without checking them.
      return handleRequest(repository.getQuartzLogParsed(fromDate, toDate));
    } catch (CpxServerException e) {
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } catch (FileNotFoundException e) {
      // Caught ahead of the IOException clause, its superclass, so a missing log file answers 404
      // and any other read failure answers 500.
      return handleRequest(new ResponseStatus(Response.Status.NOT_FOUND.getStatusCode(),
          e.getMessage()));
    } catch (IOException e) {
      return handleRequest(new ResponseStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          e.getMessage()));
    } finally {
      readLock.unlock();
    }
  }
}
