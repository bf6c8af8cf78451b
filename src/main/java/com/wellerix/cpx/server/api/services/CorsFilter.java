/*
 * Acts as both a JAX-RS request filter and a JAX-RS response filter. On a request, and only when
 * debug logging is on, it logs the method, the Swagger notes of the matched resource method, the
 * URL, the media type and the headers. For methods that may carry a body it also logs up to 50 KB
 * of the body, then hands back a reset stream so the resource can still read it. On every response
 * it sets CORS headers, echoing the caller's Origin, and then logs status, media type and headers
 * under the same debug switch.
 */
package com.wellerix.cpx.server.api.services;

import com.sun.jersey.api.client.filter.LoggingFilter;

import io.swagger.annotations.ApiOperation;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;

@Provider
public class CorsFilter extends LoggingFilter implements ContainerRequestFilter, ContainerResponseFilter {
    /**
     * Everything is logged at debug level, so this logger's level is the one switch both filters
     * check.
     */
    private final static Logger LOGGER = Logger.getLogger(CorsFilter.class.getName());
    /**
     * Body logging cap in bytes: 50 * 1024 = 51,200.
     */
    protected final static int DEFAULT_MAX_BODY_SIZE = 50 * 1024;
    /**
     * Bodies of these methods are never logged, even when an entity is present. Matching against
     * the request's method string is case-sensitive.
     */
    Set<String> bodylessMethods = new HashSet<>(Arrays.asList("GET", "DELETE", "OPTIONS", "HEAD"));

    /**
     * Injected by JAX-RS and may be null, which the request filter checks before use.
     */
    @Context
    public ResourceInfo resourceInfo;

    //This method is called when a request is made. Its similar to doFilter() for a regular servlet filter.By
    //implementing ContainerRequestFilter we can get access to request headers and log them.
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Returning here skips the reflection, string building and stream wrapping entirely when
        // debug is off.
        if (!isDebugLoggingEnabled()) {
            return;
        }
        Method method = null;
        String requestDescription = null;

        // ResourceInfo instance can be used to obtain the resource class and method that
        // matches the request.
        //ResourceInfo can be injected into JAX-RS component fields, method arguments or bean properties
        // using @Context annotation.
        if (resourceInfo != null) {
            method = resourceInfo.getResourceMethod();

            // Use the notes of the ApiOperation annotation on the matched resource method as the
            // description of the request.
            if (method != null && method.isAnnotationPresent(ApiOperation.class)) {
                ApiOperation apiOperation = method.getAnnotation(io.swagger.annotations.ApiOperation.class);
                requestDescription = apiOperation.notes();
            }
        } else {
            LOGGER.debug("Resource info is null.");
        }

        StringBuilder logMessageBuilder = new StringBuilder();
        appendRequestInfoToMessageBuilder(requestContext, logMessageBuilder, requestDescription);
        // If the request method carries a body, log the body
        if (!isRequestBodyless(requestContext) && requestContext.hasEntity()) {
            logMessageBuilder.append("\nMessage body: \n");
            // The stream handed back has been marked and reset, so replacing the original keeps
            // the full body readable from its first byte.
            requestContext.setEntityStream(
                    logMessageBodyInputStream(logMessageBuilder, requestContext.getEntityStream()));
        }
        logMessage(logMessageBuilder.toString());
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        // CORS headers are added on every response, before and regardless of the debug check
        // below.
        String origin = requestContext.getHeaderString("Origin");

        // Any non-empty Origin is echoed as the allowed origin; without an Origin header, no
        // Access-Control-Allow-Origin is set.
        if (origin != null && !origin.isEmpty()) {
            responseContext.getHeaders().putSingle("Access-Control-Allow-Origin", origin);
        }
        // Credentials are allowed only for this server's own origin, so a foreign page can't read
        // answers sent with the user's cookies or certificate.
        URI baseUri = requestContext.getUriInfo().getBaseUri();
        if (origin != null && origin.equalsIgnoreCase(baseUri.getScheme() + "://" + baseUri.getRawAuthority())) {
            responseContext.getHeaders().putSingle("Access-Control-Allow-Credentials", "true");
        }
        // The allowed methods and headers are fixed lists, sent unchanged on every response.
        responseContext.getHeaders().putSingle("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS, HEAD");
        responseContext.getHeaders().putSingle("Access-Control-Allow-Headers", "Content-Type, Accept, X-Requested-With");

        // Response details are only logged when debug logging is enabled
        if (!isDebugLoggingEnabled()) {
            return;
        }
        StringBuilder logMessageBuilder = new StringBuilder();
        appendResponseInfoToMessageBuilder(responseContext, requestContext, logMessageBuilder);

        logMessage(logMessageBuilder.toString());
    }


    /**
     * Only the HTTP method decides; a GET that does carry an entity is still treated as bodyless.
     */
    public boolean isRequestBodyless(ContainerRequestContext requestContext){
        String requestHttpMethod = requestContext.getMethod();
        return bodylessMethods.contains(requestHttpMethod);
    }

    protected void appendResponseInfoToMessageBuilder(ContainerResponseContext responseContext, ContainerRequestContext requestContext, StringBuilder logMessageBuilder) {
        // ObjectUtils.toString replaces null with "n/a", so a missing media type, header map or
        // status shows as "n/a" instead of "null".
        String mediaType = ObjectUtils.toString(responseContext.getMediaType(), "n/a");
        String headers = ObjectUtils.toString(responseContext.getHeaders(), "n/a");
        // The numeric status code is appended in parentheses after the text of the status info.
        String status = ObjectUtils.toString(responseContext.getStatusInfo(), "n/a") + " (" + responseContext.getStatus() + ")";
        String requestUri = requestUriFromRequestContext(requestContext);

        logMessageBuilder.append("Response from location: ");
        logMessageBuilder.append(requestUri);
        logMessageBuilder.append(", media type: ");
        logMessageBuilder.append(mediaType);
        logMessageBuilder.append(", status: ");
        logMessageBuilder.append(status);
        logMessageBuilder.append(". \nHeaders: ");
        logMessageBuilder.append(headers);
    }

    protected void appendRequestInfoToMessageBuilder(ContainerRequestContext requestContext,
                                                     StringBuilder logMessageBuilder, String requestDescription) {
        String requestMethod = ObjectUtils.toString(requestContext.getMethod(), "n/a");
        String mediaType = ObjectUtils.toString(requestContext.getMediaType(), "n/a");
        String headers = ObjectUtils.toString(requestContext.getHeaders(), "n/a");
        String requestUri = requestUriFromRequestContext(requestContext);

        logMessageBuilder.append("Received HTTP method type: ");
        logMessageBuilder.append(requestMethod);
        logMessageBuilder.append(". \nDescription of request: ");
        // requestDescription is null when no ApiOperation was found, and StringBuilder then
        // appends the text "null".
        logMessageBuilder.append(requestDescription);
        logMessageBuilder.append(". \nRequest to URL: ");
        logMessageBuilder.append(requestUri);
        logMessageBuilder.append(", with contents of type: ");
        logMessageBuilder.append(mediaType);
        logMessageBuilder.append(". \nHTTP headers: ");
        logMessageBuilder.append(headers);
    }

    /**
     * The absolute path leaves out the query string; "n/a" is returned when there is no UriInfo or
     * no path.
     */
    public String requestUriFromRequestContext(ContainerRequestContext requestContext) {
        UriInfo requestUriInfo = requestContext.getUriInfo();
        String requestUrl = "n/a";
        if (requestUriInfo != null) {
            requestUrl = ObjectUtils.toString(requestUriInfo.getAbsolutePath(), "n/a");
        }
        return requestUrl;
    }


    //
    // Logs up to DEFAULT_MAX_BODY_SIZE bytes of the request's message entity and
    // resets the stream, so the entity can still be read by the resource method.
    //
    public InputStream logMessageBodyInputStream(StringBuilder logMessageStringBuilder, InputStream bodyInputStream) throws IOException {
        // mark/reset needs a stream that supports marking; a stream that does not is wrapped in a
        // BufferedInputStream, and that wrapper is what gets returned.
        InputStream resultEntityStream = bodyInputStream;
        if (!bodyInputStream.markSupported()) {
            resultEntityStream = new BufferedInputStream(bodyInputStream);
        }
        // The read limit is one byte above the cap, so reading that extra byte still keeps the
        // mark valid for reset.
        resultEntityStream.mark(DEFAULT_MAX_BODY_SIZE + 1);
        // The extra byte detects truncation: reading 51,201 bytes means the body is longer than
        // the cap.
        final byte[] entityBytes = new byte[DEFAULT_MAX_BODY_SIZE + 1];
        final int entitySize = resultEntityStream.read(entityBytes);
        // Bytes are decoded with the platform default charset, and at most the first 51,200 bytes
        // are shown.
        logMessageStringBuilder.append(new String(entityBytes, 0, Math.min(entitySize, DEFAULT_MAX_BODY_SIZE)));
        if (entitySize > DEFAULT_MAX_BODY_SIZE) {
            logMessageStringBuilder.append(" [additional data truncated]");
        }
        // Rewinds to the mark so the resource method reads the body from its start.
        resultEntityStream.reset();
        return resultEntityStream;
    }

    /**
     * Static, so both filter methods and any subclass share one check of the logger level.
     */
    protected static boolean isDebugLoggingEnabled() {
        return LOGGER.isDebugEnabled();
    }

    protected static void logMessage(String messageToLog) {
        LOGGER.debug(messageToLog);
    }

}
