/*
 * Small replacement for the CloudHub deployer of the maker's Mule Maven plug-in, which may not be
 * used here: over HTTP against the Anypoint URI it signs in, finds the business group and the
 * environment, creates the application or updates it when it exists, and uploads its archive.
 */
package org.mule.tools.maven.plugin.mule.cloudhub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.maven.plugin.logging.Log;
import org.mule.tools.maven.plugin.mule.DeploymentException;

public class CloudhubDeployer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String uri;
    private final String username;
    private final String password;
    private final String environment;
    private final String applicationName;
    private final File application;
    private final String region;
    private final String muleVersion;
    private final Integer workers;
    private final String workerType;
    private final Log log;
    private final Map<String, String> properties;
    private final String businessGroup;

    private final Map<String, String> headers = new HashMap<>();

    public CloudhubDeployer(String uri, String username, String password, String environment, String applicationName,
                            File application, String region, String muleVersion, Integer workers, String workerType, Log log,
                            Map<String, String> properties, String businessGroup) {
        this.uri = uri;
        this.username = username;
        this.password = password;
        this.environment = environment;
        this.applicationName = applicationName;
        this.application = application;
        this.region = region;
        this.muleVersion = muleVersion;
        this.workers = workers;
        this.workerType = workerType;
        this.log = log;
        this.properties = properties;
        this.businessGroup = businessGroup;
    }

    public void deploy() throws DeploymentException {
        if (!application.exists()) {
            throw new DeploymentException("No application archive at " + application.getAbsolutePath());
        }
        Map<String, String> login = new HashMap<>();
        login.put("username", username);
        login.put("password", password);
        headers.put("Authorization", "Bearer " + call("POST", "/accounts/login", login).path("access_token").asText());

        String organization = null;
        for (JsonNode group : call("GET", "/accounts/api/me", null).path("user").path("memberOfOrganizations")) {
            if (businessGroup.equals(group.path("name").asText())) {
                organization = group.path("id").asText();
            }
        }
        if (organization == null) {
            throw new DeploymentException("No business group named " + businessGroup);
        }
        headers.put("X-ANYPNT-ORG-ID", organization);

        for (JsonNode each : call("GET", "/accounts/api/organizations/" + organization + "/environments", null).path("data")) {
            if (environment.equals(each.path("name").asText())) {
                headers.put("X-ANYPNT-ENV-ID", each.path("id").asText());
            }
        }
        if (!headers.containsKey("X-ANYPNT-ENV-ID")) {
            throw new DeploymentException("No environment named " + environment + " in " + businessGroup);
        }

        Map<String, Object> settings = new HashMap<>();
        settings.put("domain", applicationName);
        settings.put("region", region);
        settings.put("muleVersion", muleVersion);
        settings.put("workers", workers);
        settings.put("workerType", workerType);
        settings.put("properties", properties);
        if (call("GET", "/cloudhub/api/applications/" + applicationName, null) == null) {
            log.info("Creating application " + applicationName);
            call("POST", "/cloudhub/api/applications", settings);
        } else {
            log.info("Updating application " + applicationName);
            call("PUT", "/cloudhub/api/applications/" + applicationName, settings);
        }

        log.info("Uploading " + application.getName() + " to " + applicationName);
        call("POST", "/cloudhub/api/v2/applications/" + applicationName + "/files", application);
    }

    /**
     * Sends the body (JSON, or a file's bytes) and reads the JSON answer; null for 404 on a GET.
     */
    private JsonNode call(String method, String path, Object body) throws DeploymentException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri + path).openConnection();
            connection.setRequestMethod(method);
            headers.forEach(connection::setRequestProperty);
            if (body != null) {
                boolean file = body instanceof File;
                byte[] bytes = file ? Files.readAllBytes(((File) body).toPath()) : JSON.writeValueAsBytes(body);
                connection.setRequestProperty("Content-Type", file ? "application/octet-stream" : "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status == 404 && "GET".equals(method)) {
                return null;
            }
            InputStream answer = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = answer == null ? "" : read(answer);
            if (status >= 400) {
                throw new DeploymentException("Deployment of " + applicationName + " failed: " + method + " " + path + " answered "
                        + status + " " + text);
            }
            return text.isEmpty() ? JSON.createObjectNode() : JSON.readTree(text);
        } catch (IOException e) {
            throw new DeploymentException("Deployment of " + applicationName + " failed: " + e.getMessage(), e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
