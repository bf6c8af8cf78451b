/*
 * Turns a resource method's result into a JAX-RS Response: null becomes a 404 ResponseStatus built
 * from "Resource not found", a ResponseStatus supplies its own status code and body, and any other
 * object is sent with 200.
 */
package com.wellerix.cpx.server.api.services;

import com.wellerix.cpx.server.api.utils.ResponseStatus;

import javax.ws.rs.core.Response;

public abstract class BaseService {

    public Response handleRequest(Object entityObject) {
        int statusCode = Response.Status.OK.getStatusCode();

        if (entityObject == null) {
            entityObject = new ResponseStatus(Response.Status.NOT_FOUND.getStatusCode(), "Resource not found");
        }

        if (entityObject instanceof ResponseStatus) {
            statusCode = ((ResponseStatus) entityObject).getStatusCode();
            entityObject = ((ResponseStatus) entityObject).getResponseBody();
        }

        return Response.status(statusCode).entity(entityObject).build();
    }
}
