/*
 * A small REST client for remote test executions: it creates an execution, reads its state and
 * results, uploads a result file and sets its status. Every public call first runs setUp. On the
 * first call, setUp asks the subclass for a bearer token and an organization id and builds two
 * organization-scoped base URLs. Later calls reuse those values. configureRequest then adds the
 * cached token to each request's Authorization header, so the token has to exist before any HTTP
 * call goes out.
 */
package org.mule.munit.remote.tools.client.BAT;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.mule.munit.remote.tools.client.BAT.model.request.CreateExecutionRequest;
import org.mule.munit.remote.tools.client.BAT.model.request.ExecutionStatusRequest;
import org.mule.munit.remote.tools.client.BAT.model.request.TestType;
import org.mule.munit.remote.tools.client.BAT.model.response.CreateExecutionResponse;
import org.mule.munit.remote.tools.client.BAT.model.response.ExecutionResponse;
import org.mule.munit.remote.tools.client.BAT.model.response.ExecutionResultResponse;
import org.mule.munit.remote.tools.client.BAT.model.response.ExecutionStatus;
import org.mule.tools.client.core.AbstractClient;

public abstract class BATClientBase extends AbstractClient {
  public static final String EXECUTION_BASE_URL = "/apitesting/xapi/v1/organizations/%s";
  public static final String EXECUTION_RESULT_BASE_URL = "/apitesting/worker/api/v1/organizations/%s/executions";
  public static final String RESULTS_PATH = "%s/results";
  public static final String EXECUTION_RESULT_PATH    = "/executions/%s/result";
  public static final String EXECUTIONS_PATH    = "/executions";
  public static final String EXECUTION_ID_PATH    = "/executions/%s";
  public static final String BEARER_TOKEN = "Bearer";
  /**
   * Written by setUp and by subclasses' renewToken, and read by configureRequest on every request.
   */
  protected String bearerToken;

  /**
   * Also acts as the setup flag: while it is null or empty, setUp fetches the token, the id and
   * the URLs again.
   */
  private String organizationId;
  private String baseExecutionUrl;
  private String baseResultURL;
  private final String baseUri;

  public BATClientBase(String baseUri) {
    this.baseUri = baseUri;
  }

  /**
   * Left empty; the token and URLs are prepared lazily by setUp instead.
   */
  protected void init() {
  }

  /**
   * Posts a JSON body holding the test type name to the executions path. The reply is read
   * straight into CreateExecutionResponse by the JAX-RS entity reader, while the other calls read
   * a String and parse it with Gson.
   */
  public CreateExecutionResponse createExecution(TestType testType) {
    setUp();
    final CreateExecutionRequest request = new CreateExecutionRequest();
    request.setTestType(testType.name());
    final Response response = post(baseExecutionUrl, EXECUTIONS_PATH, new Gson().toJson(request));
    checkResponseStatus(response);
    return response.readEntity(CreateExecutionResponse.class);
  }

  public ExecutionResponse getExecution(String executionId) {
    setUp();
    final Response response = get(baseExecutionUrl, String.format(EXECUTION_ID_PATH, executionId));
    checkResponseStatus(response);
    return new Gson().fromJson(response.readEntity(String.class), ExecutionResponse.class);
  }

  /**
   * Uses the execution base URL, not the result URL, with the path /executions/<id>/result.
   */
  public ExecutionResultResponse getExecutionResult(String executionId) {
    setUp();
    final Response response = get(baseExecutionUrl, String.format(EXECUTION_RESULT_PATH, executionId));
    checkResponseStatus(response);
    return new Gson().fromJson(response.readEntity(String.class), ExecutionResultResponse.class);
  }

  /**
   * Reads the whole file as UTF-8, so a read failure surfaces as IOException before any request.
   * It sends the content twice in one multipart PUT: as the file part "result" and as the text
   * field "appInfoJson", under <executionId>/results on the result base URL.
   */
  public void saveExecutionResult(String executionId, File file) throws IOException {
    setUp();
    String fileContent = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    final FileDataBodyPart filePart = new FileDataBodyPart("result", file);
    final FormDataBodyPart appInfoJsonPart = new FormDataBodyPart("appInfoJson", fileContent);
    final MultiPart multipart = new FormDataMultiPart().bodyPart(filePart).bodyPart(appInfoJsonPart);
    final Entity<MultiPart> entity = Entity.entity(multipart, multipart.getMediaType());
    Response response = put(baseResultURL, String.format(RESULTS_PATH, executionId), entity);
    checkResponseStatus(response);
  }

  public ExecutionResponse setExecutionStatus(String executionId, ExecutionStatus status) {
    setUp();
    final ExecutionStatusRequest request = new ExecutionStatusRequest();
    request.setStatus(status.name());
    // The path is only the execution id under the result base URL. The request object is handed to
    // put as it is, without a Gson conversion here.
    Response response = put(baseResultURL, String.format("%s", executionId), request);
    checkResponseStatus(response);
    return new Gson().fromJson(response.readEntity(String.class), ExecutionResponse.class);
  }

  @Override
  protected void configureRequest(Invocation.Builder request) {
    super.configureRequest(request);
    // bearerToken must already be set by setUp or renewToken, because this header is built for
    // every request.
    request.header("Authorization", String.format("%s %s", BEARER_TOKEN, bearerToken));
  }

  private void setUp() {
    // Returns early once an organization id is cached. Otherwise it fetches the token, then the
    // id, then builds the URLs, which embed the id.
    if (!StringUtils.isEmpty(organizationId)) {
      return;
    }
    bearerToken = getBearerToken();
    organizationId = getOrganizationId();

    baseExecutionUrl = String.format(baseUri.concat(EXECUTION_BASE_URL), organizationId);
    baseResultURL = String.format(baseUri.concat(EXECUTION_RESULT_BASE_URL), organizationId);
  }

  protected abstract String getBearerToken();
  protected abstract String getOrganizationId();

  /**
   * Subclasses refresh bearerToken here. Once the id is cached, setUp alone never fetches a new
   * token.
   */
  public abstract void renewToken();

  public String getBaseUri() {
    return baseUri;
  }
}
