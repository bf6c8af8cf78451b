/*
 * Mediates node-label operations between callers and a remote connector built from a cluster
 * entity. Reads merge the label-to-node mappings with the list of defined labels. Writes parse and
 * validate JSON bodies with Gson and then forward them. One shared instance is reached through
 * getInstance, and init must run before any operation because it builds the connector every method
 * uses. Each public method first checks ClusterRepository.isInitComplete and returns null when it
 * is false. Read methods log and rethrow connector failures, while write methods turn every
 * failure into a ResponseStatus holding an HTTP code and a message.
 */
package com.wellerix.cpx.server.api.repositories;

import com.wellerix.cpx.server.api.entities.ClusterEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.NodeLabelEntity;
import com.wellerix.cpx.server.api.requests.AddNodeLabelRequest;
import com.wellerix.cpx.server.api.requests.UpdateNodeLabelRequest;
import com.wellerix.cpx.server.api.res.YarnRMConnector;
import com.wellerix.cpx.server.api.responses.NodeLabelsResponse;
import com.wellerix.cpx.server.api.responses.SingleNodeLabelResponse;
import com.wellerix.cpx.server.api.responses.UnassignedNodesResponse;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.ResponseStatus;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/***
 * A level of indirection between the resource classes and the remote resource
 **/ 
public class NodeLabelRepository {

    /**
     * Set only by init and used by every operation, so init must be called before any of them.
     */
    private YarnRMConnector rmConnector;
    
    private static final Logger LOGGER =
            Logger.getLogger(NodeLabelRepository.class.getName());

    private static final String CLUSTER_NOT_INIT = "Cluster env not initialized. Please check logs.";
    
    private NodeLabelRepository() {
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the single instance, on
     * the first getInstance call, and class initialization runs once even under concurrent calls.
     */
    private static class LazyHolder {
        public static final NodeLabelRepository INSTANCE = new NodeLabelRepository();
    }

    public static NodeLabelRepository getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Replaces the connector on each call, so re-initializing with another cluster entity
     * redirects all later operations to it.
     */
    public void init(ClusterEntity clusterEntity) {
        rmConnector = new YarnRMConnector(clusterEntity);
    }
    
    /**
     * Get all node labels and label mappings
     * 
     * @return
     * @throws CpxServerException
     */
    public NodeLabelsResponse getNodeLabels() throws CpxServerException {
        // Returns null rather than throwing when cluster setup is incomplete, so callers must
        // handle a null response; the same guard opens every operation below.
        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }
        Map<String, NodeLabelEntity> labelMapping;
        try {
            labelMapping = rmConnector.getLabelMappingsFromRM();
        }
        catch (CpxServerException e) {
            LOGGER.error("Get Label Mapping operation failed!");
            LOGGER.error("Error message: " + e.getMessage());
            throw e;
        }
        Map<String, NodeLabelEntity> nodeLabelsMap;
        try {
            nodeLabelsMap = rmConnector.getNodeLabelsFromRM();
        }
        catch (CpxServerException e) {
            LOGGER.error("Get Node Labels operation failed!");
            LOGGER.error("Error message: " + e.getMessage());
            throw e;
        }
        // Adds labels that exist but have no node mapping, keeping the mapped entry when both
        // sources hold a label. Example: mappings {gpu} and defined labels {gpu, ssd} give gpu
        // from the mappings and ssd from the defined list.
        for (String nodeLabel : nodeLabelsMap.keySet()) {
            if (!labelMapping.containsKey(nodeLabel))
                labelMapping.put(nodeLabel, nodeLabelsMap.get(nodeLabel));
        }
        return new NodeLabelsResponse(labelMapping.values());
    }
    
    /**
     * Add new node labels
     * @param requestBody
     * @return
     */
    public ResponseStatus addNodeLabels(String requestBody)  {
        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }
        AddNodeLabelRequest request;
        try {
            // Gson throws an unchecked exception on bad JSON, and a null or empty body yields
            // null, so validate then fails; both cases land in the generic catch as a 400
            // Malformed Request Body.
            request = new Gson().fromJson(requestBody, AddNodeLabelRequest.class);
            request.validate();
        }
        catch (CpxServerException e) {
            LOGGER.error("Add node label operation failed!");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }
        catch (Exception e) {
            LOGGER.error("Add node label operation failed!");
            LOGGER.error("Error message: " + "Malformed Request Body");
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Malformed Request Body");
        }
        try {
            // Sends the re-serialized parsed object rather than the raw body, so only fields Gson
            // mapped onto the request are forwarded.
            rmConnector.sendAddNodeLabelsRequest(new Gson().toJson(request));
        }
        catch (CpxServerException e) {
            LOGGER.error("Add node labels operation failed!");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }
        // Success is reported as 201 Created.
        return new ResponseStatus(Response.Status.CREATED.getStatusCode(), "Added new node labels successfully");
    }

    /**
     * Delete node labels
     * @param labels
     * @return
     */
    public ResponseStatus deleteNodeLabels(List<String> labels) {
        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }
        // Duplicates are found by comparing the list size with its set size; e.g. [a, b, a] has 3
        // entries but a set of 2, so it is rejected.
        Set<String> labelsSet = new HashSet<>(labels);
        if (labels.isEmpty())
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Missing labels");
        if (labels.size() != labelsSet.size()) {
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Duplicated labels");
        }
        try {
            rmConnector.sendDeleteNodeLabelsRequest(labels);
            StringBuilder sb = new StringBuilder();
            sb.append("Deleted node labels: ");
            // Builds a message such as Deleted node labels: 'a', 'b', successfully.
            for (String label : labels) {
                sb.append("'").append(label).append("', ");
            }
            sb.append("successfully.");
            return new ResponseStatus(Response.Status.OK.getStatusCode(), sb.toString());
        }
        catch (CpxServerException e) {
            LOGGER.error("Delete node labels operation failed!");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }
    }
    
    /**
     * Get details about a single node label
     * 
     * @param nodeLabelName
     * @return
     * @throws CpxServerException
     */
    public SingleNodeLabelResponse getSingleNodeLabel(String nodeLabelName) throws CpxServerException {
        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }
        Map<String, NodeLabelEntity> labelToNodeMap;
        try {
            labelToNodeMap = rmConnector.getLabelMappingsFromRM();
        }
        catch (CpxServerException e) {
            LOGGER.error("Get Label Mapping from RM failed!");
            LOGGER.error("Error message: " + e.getMessage());
            throw e;
        }
        NodeLabelEntity nle;
        // Labels that have node mappings are looked up first; the full label list is fetched only
        // when the name is absent there. Returns null when neither source has the name.
        if (labelToNodeMap.containsKey(nodeLabelName))
            nle = labelToNodeMap.get(nodeLabelName);
        else {
            Map<String, NodeLabelEntity> nodeLabelsMap;
            try {
                nodeLabelsMap = rmConnector.getNodeLabelsFromRM();
            }
            catch (CpxServerException e) {
                LOGGER.error("Get Node Labels from RM failed!");
                LOGGER.error("Error message: " + e.getMessage());
                throw e;
            }
            if (!nodeLabelsMap.containsKey(nodeLabelName))
                return null;

            nle = nodeLabelsMap.get(nodeLabelName);
        }
        return new SingleNodeLabelResponse(nle);
    }
   
    /**
     * Get all nodes that are not assigned to any label
     * 
     * @return
     * @throws CpxServerException
     */
    public UnassignedNodesResponse getUnassignedNodes() throws CpxServerException {
        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }
        // Get all nodes that possibly can have labels
        Set<String> unassignedNodesSet;
        try {
            // This set is modified in place below, so it ends up holding only the unassigned
            // nodes.
            unassignedNodesSet = rmConnector.getNodesFromRM();
        }
        catch (CpxServerException e) {
            LOGGER.error("Get nodes from RM failed!");
            LOGGER.error("Error message: " + e.getMessage());
            throw e;
        }        

        Map<String, NodeLabelEntity> nodeLabelsMapping;
        try {
            nodeLabelsMapping = rmConnector.getLabelMappingsFromRM();
        }
        catch (CpxServerException e) {
            LOGGER.error("Get Label Mapping from RM failed!");
            LOGGER.error("Error message: " + e.getMessage());
            throw e;
        }       
        
        // Remove nodes that have any labels
        for (NodeLabelEntity nle : nodeLabelsMapping.values()) {
            // Example: nodes {n1, n2, n3} and one label mapped to [n1] leave {n2, n3}.
            for (String node : nle.getNodes()) {
                unassignedNodesSet.remove(node);
            }
        }

        return new UnassignedNodesResponse(unassignedNodesSet);
    }

    /**
     * Update node label for some node
     * 
     * @param body
     * @return
     */
    public ResponseStatus updateNodeLabels(String body) {
        if (!ClusterRepository.isInitComplete()) {
            LOGGER.warn(CLUSTER_NOT_INIT);
            return null;
        }
        // Get all nodes that possibly can have labels
        Set<String> nodesSet;
        try {
            // The node list is fetched before parsing because validate checks the request against
            // it; a fetch failure is returned as a status instead of thrown.
            nodesSet = rmConnector.getNodesFromRM();
        }
        catch (CpxServerException e) {
            LOGGER.error("Get nodes from RM failed!");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());     
        }
        UpdateNodeLabelRequest request;
        try {
            request = new Gson().fromJson(body, UpdateNodeLabelRequest.class);
            request.validate(nodesSet);
        }
        catch (CpxServerException e) {
            LOGGER.error("Update node labels operation failed!");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }
        catch (Exception e) {
            LOGGER.error("Update node labels operation failed!");
            LOGGER.error("Error message: " + "Malformed Request Body");
            return new ResponseStatus(Response.Status.BAD_REQUEST.getStatusCode(), "Malformed Request Body");           
        }
        try {
            // As with add, the parsed and validated object is re-serialized before sending.
            rmConnector.sendUpdateNodeLabelsRequest(new Gson().toJson(request));
            // Success here is 200 OK, unlike add, which returns 201 Created.
            return new ResponseStatus(Response.Status.OK.getStatusCode(), "Node labels updated successfully.");

        }
        catch (CpxServerException e) {
            LOGGER.error("Update node labels operation failed!");
            LOGGER.error("Error message: " + e.getMessage());
            return new ResponseStatus(e.getErrorCode(), e.getMessage());
        }
    }
    
}
