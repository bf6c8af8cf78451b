/*
 * Serves a single read-only REST endpoint that returns the QM settings from a shared repository
 * through handleRequest. The repository and lock are static, so every instance shares them. Only
 * the read side of the lock is ever taken here, and this lock is separate from the one in
 * PropertyConfigService.
 */
package com.wellerix.cpx.server.api.services;

import com.wellerix.cpx.server.api.entities.resource_entities.QMSettingsEntity;
import com.wellerix.cpx.server.api.repositories.QMSettingsRepository;
import com.wellerix.cpx.server.api.utils.CpxServerException;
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

public class QMSettingsService extends BaseService {

  /**
   * Built once when the class loads and shared by all instances.
   */
  private static final QMSettingsRepository repository = new QMSettingsRepository();
  private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private static final Lock readLock = readWriteLock.readLock();

  private static final Logger LOGGER = Logger.getLogger(QMSettingsService.class.getName());

  @GET
  @ApiOperation(value = "", tags = "", notes = "Returns list of QM Settings")
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully returned list of QM Settings",
      response = QMSettingsEntity.class, responseContainer = "List") })
  @Produces({ "application/json" })
  public Response getQMSettings(
      String body,
      @Context HttpHeaders headers,
      @Context UriInfo ui) {
    LOGGER.info("Received getQMSettings request: url = " + ui.getRequestUri().toString());
    // Read locks don't exclude each other, so concurrent getQMSettings calls run in parallel; the
    // lock is taken before the try so finally unlocks only what was acquired.
    readLock.lock();
    try {
      return handleRequest(repository.getQMSettings());
    } catch (CpxServerException e) {
      return handleRequest(new ResponseStatus(e.getErrorCode(), e.getMessage()));
    } finally {
      readLock.unlock();
    }
  }
}
