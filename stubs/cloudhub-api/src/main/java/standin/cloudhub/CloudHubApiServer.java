/*
 * Stand-in for the CloudHub API of Anypoint, a host that can't be had here: on loopback it answers
 * the calls of the CloudHub deployer for one user and one business group, and keeps what it was
 * sent in a folder: each application's settings as <domain>.json and its archive as <domain>.zip.
 * Usage: CloudHubApiServer PORT USER PASSWORD BUSINESS_GROUP FOLDER
 */
package standin.cloudhub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudHubApiServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String ORGANIZATION = "org-1";
    private static final String APPLICATIONS = "/cloudhub/api/applications";
    private static final String FILES = "/cloudhub/api/v2/applications/";

    private final HttpServer server;
    private final String user;
    private final String password;
    private final String businessGroup;
    private final File folder;
    private final String token = UUID.randomUUID().toString();

    public CloudHubApiServer(int port, String user, String password, String businessGroup, File folder) throws IOException {
        this.user = user;
        this.password = password;
        this.businessGroup = businessGroup;
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());

        if ("POST".equals(method) && "/accounts/login".equals(path)) {
            JsonNode login = JSON.readTree(body);
            if (user.equals(login.path("username").asText()) && password.equals(login.path("password").asText())) {
                // One token, made at start-up, is handed to every sign-in and never expires,
                // whereas Anypoint issues access tokens that expire.
                send(exchange, 200, JSON.createObjectNode().put("access_token", token));
            } else {
                send(exchange, 401, JSON.createObjectNode().put("message", "Invalid username or password"));
            }
            return;
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, JSON.createObjectNode().put("message", "Not signed in"));
            return;
        }
        if ("GET".equals(method) && "/accounts/api/me".equals(path)) {
            ObjectNode me = JSON.createObjectNode();
            me.putObject("user").put("username", user).putArray("memberOfOrganizations").addObject()
                    .put("id", ORGANIZATION).put("name", businessGroup);
            send(exchange, 200, me);
            return;
        }
        if ("GET".equals(method) && ("/accounts/api/organizations/" + ORGANIZATION + "/environments").equals(path)) {
            ObjectNode environments = JSON.createObjectNode();
            // Always the same two environments, Production and Sandbox, whatever the organization,
            // whereas Anypoint lists the organization's own environments.
            environments.putArray("data").add(JSON.createObjectNode().put("id", "env-production").put("name", "Production"))
                    .add(JSON.createObjectNode().put("id", "env-sandbox").put("name", "Sandbox"));
            send(exchange, 200, environments);
            return;
        }

        String domain = path.startsWith(FILES) ? path.substring(FILES.length()).replace("/files", "")
                : path.startsWith(APPLICATIONS + "/") ? path.substring(APPLICATIONS.length() + 1) : null;
        if ("POST".equals(method) && APPLICATIONS.equals(path)) {
            domain = JSON.readTree(body).path("domain").asText();
        }
        if (domain == null || domain.isEmpty() || domain.contains("/") || !ORGANIZATION.equals(exchange.getRequestHeaders().getFirst("X-ANYPNT-ORG-ID"))) {
            send(exchange, 404, JSON.createObjectNode().put("message", "Not found"));
            return;
        }
        File settings = new File(folder, domain + ".json");
        boolean exists = settings.exists();
        if ("GET".equals(method) && !path.startsWith(FILES) && exists) {
            send(exchange, 200, JSON.readTree(settings));
        } else if ("POST".equals(method) && APPLICATIONS.equals(path) && !exists || "PUT".equals(method) && exists) {
            ObjectNode application = (ObjectNode) JSON.readTree(body);
            application.put("environment", exchange.getRequestHeaders().getFirst("X-ANYPNT-ENV-ID"));
            JSON.writerWithDefaultPrettyPrinter().writeValue(settings, application);
            send(exchange, exists ? 200 : 201, application);
        } else if ("POST".equals(method) && path.startsWith(FILES) && exists) {
            Files.write(new File(folder, domain + ".zip").toPath(), body);
            // The archive is stored and DEPLOYING is answered, but nothing ever starts and the
            // status never changes, unlike CloudHub, where the upload begins a real deployment.
            send(exchange, 200, JSON.createObjectNode().put("domain", domain).put("status", "DEPLOYING"));
        } else {
            send(exchange, exists ? 409 : 404, JSON.createObjectNode().put("message", exists ? "Application exists" : "No application " + domain));
        }
    }

    private static void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        CloudHubApiServer server = new CloudHubApiServer(Integer.parseInt(args[0]), args[1], args[2], args[3], new File(args[4]));
        System.out.println("CloudHub API stand-in on http://127.0.0.1:" + server.getPort() + ", keeping applications in " + args[4]);
    }
}
