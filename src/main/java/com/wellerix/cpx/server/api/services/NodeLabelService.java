/*
 * Sub-resource for a cluster's node labels, built by ClusterService once the cluster is found. All
 * instances share one static repository, which each constructor re-initialises with its cluster.
 * They also share one read-write lock: GET handlers take the read lock so lookups can overlap,
 * while add, delete and update take the write lock so changes run alone. In the read paths,
 * CpxServerException becomes a response carrying the exception's error code and message.
 */
package com.wellerix.cpx.server.api.services;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.NodeLabelEntity;
import com.wellerix.cpx.server.api.repositories.NodeLabelRepository;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.ResponseStatus;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;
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

public class NodeLabelService extends BaseService {

    /**
     * Static, so every NodeLabelService instance works on this one repository, whichever cluster
     * it was built for.
     */
    private final static NodeLabelRepository repository = NodeLabelRepository.getInstance();
    /**
     * Readers share this lock; a writer excludes both readers and other writers. It is static, so
     * it spans every request.
     */
    private final static ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final static Lock readLock = readWriteLock.readLock();
    private final static Lock writeLock = readWriteLock.writeLock();
    private final static Logger LOGGER = Logger.getLogger(SchedulerService.class.getName());

    /**
     * Singleton repository hence a constructor whose sole purpose is to initialize repository
     */
    public NodeLabelService(ClusterEntity clusterEntity) {
        // Synchronizing on the repository serialises init calls made by constructors of concurrent
        // requests.
        synchronized (repository) {
            repository.init(clusterEntity);
        }
    }

    /**
     * GET: get list of node labels
     */
    @GET
    @Produces({"application/json"})
    @ApiOperation(value = "",
            notes = "Returns list of Node Labels",
            tags = {"datacenter"}
    )
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully returned list of Node Labels", response = NodeLabelEntity.class, responseContainer = "List")})

    public Response getNodeLabels(
            String body,
            @Context HttpHeaders headers,
            @Context UriInfo ui) {
        LOGGER.info("Received getNodeLabels request: url = " + ui.getRequestUri().toString());
        // Many GETs may hold the read lock at once, but none can while an add, delete or update
        // holds the write lock.
        readLock.lock();
        try {
            return handleRequest(repository.getNodeLabels());
        } catch (CpxServerException e) {
            // The exception's error code becomes the HTTP status; for example, an error code of
            // 404 gives a 404 response built from the exception message.
            return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * POST: Add node labels from the request body
     */
    @POST
    @Produces({"application/json"})
    @ApiOperation(value = "",
            notes = "Adds a new node label",
            tags = {"datacenter"}
    )
    @ApiResponses(value = {@ApiResponse(code = 201, message = "Successfully added a new queue", response = Object.class, responseContainer = "List")})

    public Response addNodeLabels(
            String body,
            @Context HttpHeaders headers,
            @Context UriInfo ui) {
        LOGGER.info("Received addNodeLabels request: url = " + ui.getRequestUri().toString());
        // Waits until all current readers release, then keeps every other handler out until the
        // repository call returns.
        writeLock.lock();
        try {
            // The raw body is passed as-is to the repository. Exceptions from it propagate to
            // JAX-RS after finally has released the lock.
            return handleRequest(repository.addNodeLabels(body));
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * DELETE: Delete the node labels given in the "labels" query parameter
     */
    @DELETE
    @Produces({"application/json"})
    @ApiOperation(value = "",
            notes = "Delete node labels",
            tags = {"datacenter"}
    )
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully deleted node labels", response = Object.class, responseContainer = "List")})
    public Response deleteNodeLabels(
            String body,
            @Context HttpHeaders headers,
            @Context UriInfo ui,
            @QueryParam("labels") List<String> labels) {

        LOGGER.info("Received deleteNodeLabels request: url = " + ui.getRequestUri());
        writeLock.lock();
        try {
            // labels holds every value of a repeated query parameter: ?labels=gpu&labels=ssd gives
            // [gpu, ssd], and with none given JAX-RS supplies an empty list.
            return handleRequest(repository.deleteNodeLabels(labels));
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * GET: get information of a single node label
     */
    @GET
    @Path("/{node-label-name}")
    @Produces({"application/json"})
    @ApiOperation(value = "",
            notes = "Returns information of a single Node Label",
            tags = {"datacenter"}
    )
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully returned single node label", response = NodeLabelEntity.class, responseContainer = "List")})

    public Response getSingleNodeLabel(
            String body,
            @Context HttpHeaders headers,
            @Context UriInfo ui,
            @ApiParam(required = true) @PathParam("node-label-name") String nodeLabelName) {

        LOGGER.info("Received getSingleNodeLabel request: url = " + ui.getRequestUri().toString());
        readLock.lock();
        try {
            // The name comes from the last path segment; for example, .../node-labels/gpu looks up
            // "gpu".
            return handleRequest(repository.getSingleNodeLabel(nodeLabelName));
        } catch (CpxServerException e) {
            return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
        } finally {
            readLock.unlock();
        }
    }


    /**
     * GET: get unassigned nodes
     */
    @GET
    @Path("unassigned-nodes")
    @Produces({"application/json"})
    @ApiOperation(value = "",
            notes = "Returns list of Unassigned nodes",
            tags = {"datacenter"}
    )
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully returned list of unassigned nodes", response = Object.class, responseContainer = "List")})

    public Response getUnassignedNodes(
            String body,
            @Context HttpHeaders headers,
            @Context UriInfo ui) {
        LOGGER.info("Received getUnassignedNodes request: url = " + ui.getRequestUri().toString());
        readLock.lock();
        try {
            // JAX-RS prefers the literal unassigned-nodes path over the {node-label-name}
            // template, so that segment is routed here, not to getSingleNodeLabel.
            return handleRequest(repository.getUnassignedNodes());
        } catch (CpxServerException e) {
            return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * PUT: Update node labels
     */
    @PUT
    @Produces({"application/json"})
    @ApiOperation(value = "",
            notes = "Assign/un-assign nodes to node label",
            tags = {"datacenter"}
    )
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully assign nodes", response = Object.class, responseContainer = "List")})
    public Response updateNodeLabels(
            String body,
            @Context HttpHeaders headers,
            @Context UriInfo ui,
            @QueryParam("user.name") String name) {

        LOGGER.info("Received updateNodeLabels request: url = " + ui.getRequestUri().toString());
        writeLock.lock();
        try {
            // The assignments come only from the raw body. Because this runs under the write lock,
            // every GET waits until the update returns.
            return handleRequest(repository.updateNodeLabels(body));
        } finally {
            writeLock.unlock();
        }
    }
}
