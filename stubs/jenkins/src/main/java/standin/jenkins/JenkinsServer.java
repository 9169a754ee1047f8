/*
 * Stand-in for a Jenkins server, a server that commands other machines and is not rebuilt here:
 * on loopback it answers the calls that jenkins-client makes to get, create, update, delete and
 * build a job and to read a build, for one user. It keeps each job's config XML (also written to
 * FOLDER/<job>/config.xml, and served at /job/<job>/config.xml) and a history of what it was asked,
 * which it prints. Every build it starts ends at once in SUCCESS.
 * Usage: JenkinsServer PORT USER PASSWORD FOLDER
 */
package standin.jenkins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class JenkinsServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern JOB = Pattern.compile("/job/([^/]+)(?:/(config\\.xml|doDelete|build|\\d+))?/?");

    private final HttpServer server;
    private final String authorization;
    private final File folder;
    private final Map<String, String> configs = new LinkedHashMap<>();
    private final Map<String, Integer> builds = new LinkedHashMap<>();
    private final List<String> history = Collections.synchronizedList(new ArrayList<>());

    public JenkinsServer(int port, String user, String password, File folder) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.folder = folder;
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

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The config XML of the job, or null when there is no such job. */
    public synchronized String getConfig(String job) {
        return configs.get(job);
    }

    /** What the server was asked, in order: "created JOB", "updated JOB", "built JOB #N", "deleted JOB". */
    public List<String> getHistory() {
        return new ArrayList<>(history);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("/api/json$", "");
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = read(exchange.getRequestBody());

        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        if ("POST".equals(method) && "/createItem".equals(path) && query != null && query.startsWith("name=")) {
            String job = URLDecoder.decode(query.substring("name=".length()), "UTF-8");
            if (configs.containsKey(job)) {
                send(exchange, 400, "text/plain", "A job already exists with the name " + job);
            } else {
                save(job, new String(body, StandardCharsets.UTF_8), "created");
                send(exchange, 200, "text/plain", "");
            }
            return;
        }
        Matcher matcher = JOB.matcher(path);
        String job = matcher.matches() ? URLDecoder.decode(matcher.group(1), "UTF-8") : null;
        if (job == null || !configs.containsKey(job)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String action = matcher.group(2) == null ? "" : matcher.group(2);
        if ("GET".equals(method) && action.isEmpty()) {
            send(exchange, 200, "application/json", JSON.writeValueAsString(job(job)));
        } else if ("GET".equals(method) && "config.xml".equals(action)) {
            send(exchange, 200, "application/xml", configs.get(job));
        } else if ("POST".equals(method) && "config.xml".equals(action)) {
            save(job, new String(body, StandardCharsets.UTF_8), "updated");
            send(exchange, 200, "text/plain", "");
        } else if ("POST".equals(method) && "doDelete".equals(action)) {
            configs.remove(job);
            builds.remove(job);
            new File(folder, job + "/config.xml").delete();
            new File(folder, job).delete();
            record("deleted " + job);
            // Answers 200 with an empty body, whereas Jenkins answers doDelete with a redirect.
            send(exchange, 200, "text/plain", "");
        } else if ("POST".equals(method) && "build".equals(action)) {
            int number = builds.get(job) + 1;
            builds.put(job, number);
            // The build finishes at once in SUCCESS and nothing runs, whereas in Jenkins a build
            // is first queued and has no result until it ends.
            record("built " + job + " #" + number + ": SUCCESS");
            // The queue item number here is the job's build number, whereas in Jenkins queue item
            // ids form one sequence shared by all jobs.
            exchange.getResponseHeaders().set("Location", getUrl() + "queue/item/" + number + "/");
            send(exchange, 201, "text/plain", "");
        } else if ("GET".equals(method) && action.matches("\\d+") && Integer.parseInt(action) <= builds.get(job)) {
            ObjectNode build = JSON.createObjectNode().put("number", Integer.parseInt(action)).put("url", getUrl() + "job/" + job + "/" + action + "/")
                    .put("building", false).put("result", "SUCCESS");
            send(exchange, 200, "application/json", JSON.writeValueAsString(build));
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private ObjectNode job(String job) {
        // Only these fields are given, whereas the job JSON of Jenkins holds many more, such as
        // color, lastBuild and nextBuildNumber.
        ObjectNode details = JSON.createObjectNode().put("name", job).put("displayName", job).put("url", getUrl() + "job/" + job + "/")
                .put("buildable", true).put("inQueue", false);
        ArrayNode list = details.putArray("builds");
        for (int number = builds.get(job); number > 0; number--) {
            list.addObject().put("number", number).put("url", getUrl() + "job/" + job + "/" + number + "/");
        }
        return details;
    }

    private void save(String job, String config, String what) throws IOException {
        configs.put(job, config);
        builds.putIfAbsent(job, 0);
        File jobFolder = new File(folder, job);
        jobFolder.mkdirs();
        Files.write(new File(jobFolder, "config.xml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        record(what + " " + job);
    }

    private void record(String event) {
        history.add(event);
        System.out.println(event);
    }

    private static void send(HttpExchange exchange, int status, String type, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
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
        JenkinsServer server = new JenkinsServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("Jenkins stand-in on " + server.getUrl() + ", keeping job configs in " + args[3]);
    }
}
