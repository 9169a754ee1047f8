/*
 * Runs the deploy goal against a local CloudHub API server that saves each deployed application
 * into a folder as <name>.json settings and a <name>.zip archive. The reactor has two modules and
 * the layer file three APIs. Only APIs whose project names a reactor module are deployed, and a
 * rerun updates them. A wrong password or a missing layer file ends in a MojoExecutionException
 * whose message is checked.
 */
package org.mule.tools.maven.anypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.maven.model.Build;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.descriptor.PluginDescriptorBuilder;
import org.apache.maven.project.MavenProject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.cloudhub.CloudHubApiServer;

public class DeployMojoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CloudHubApiServer cloudHub;
    private File deployed;
    private File layer;
    private final List<MavenProject> reactor = new ArrayList<>();

    @Before
    public void startCloudHubAndMakeTheProject() throws Exception {
        deployed = folder.newFolder("cloudhub");
        // Port 0 leaves the server to pick its port, which getPort then reports for the goal's
        // URI; the deployed folder receives what the server saves.
        cloudHub = new CloudHubApiServer(0, "alice", "alice-pw", "Engineering", deployed);
        for (String module : new String[] {"orders", "customers"}) {
            // Each module gets target/<finalName>.zip with known text, so the zip saved for an API
            // can be compared with its module's archive, for example "orders archive" for
            // orders-api.
            File target = folder.newFolder(module, "target");
            Files.write(new File(target, module + "-1.0.zip").toPath(), (module + " archive").getBytes(StandardCharsets.UTF_8));
            MavenProject project = new MavenProject();
            // A layer entry's project is matched against this name, so orders-app and
            // customers-app can be deployed while billing-app, which has no module, cannot.
            project.setName(module + "-app");
            Build build = new Build();
            build.setDirectory(target.getPath());
            build.setFinalName(module + "-1.0");
            project.setBuild(build);
            reactor.add(project);
        }
        layer = new File(folder.getRoot(), "layer.yaml");
        // Only orders-api carries properties, and billing-api has no module.
        Files.write(layer.toPath(), ("apis:\n"
                + "  - {name: orders-api, project: orders-app, muleVersion: 4.4.0, workers: 2, workerType: Small, properties: {env: dev}}\n"
                + "  - {name: customers-api, project: customers-app, muleVersion: 4.3.0, workers: 1, workerType: Micro}\n"
                + "  - {name: billing-api, project: billing-app, muleVersion: 4.4.0, workers: 1, workerType: Micro}\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopCloudHub() {
        cloudHub.stop();
    }

    private void deploy(String password, String yamlFilePath) throws Exception {
        DeployMojo goal = new DeployMojo();
        // The goal's fields are set directly by reflection, and the URI points at the local
        // server's port.
        Object[][] values = {{"reactorProjects", reactor}, {"anypointUsername", "alice"}, {"anypointPassword", password},
                {"yamlFilePath", yamlFilePath}, {"anypointUri", "http://127.0.0.1:" + cloudHub.getPort()},
                {"environment", "Production"}, {"region", "us-east-1"}, {"businessGroup", "Engineering"}};
        for (Object[] value : values) {
            // Looks only in DeployMojo itself, so each name must be declared there.
            Field field = DeployMojo.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(goal, value[1]);
        }
        goal.execute();
    }

    @Test
    public void deploysTheApisOfTheLayerThatMatchAModule() throws Exception {
        deploy("alice-pw", layer.getPath());

        JsonNode orders = new ObjectMapper().readTree(new File(deployed, "orders-api.json"));
        assertEquals("us-east-1", orders.path("region").asText());
        assertEquals("4.4.0", orders.path("muleVersion").asText());
        assertEquals(2, orders.path("workers").asInt());
        assertEquals("Small", orders.path("workerType").asText());
        assertEquals("dev", orders.path("properties").path("env").asText());
        // The server saves env-production, not the Production name that the goal was given.
        assertEquals("env-production", orders.path("environment").asText());
        assertEquals("orders archive", new String(Files.readAllBytes(new File(deployed, "orders-api.zip").toPath()), StandardCharsets.UTF_8));

        JsonNode customers = new ObjectMapper().readTree(new File(deployed, "customers-api.json"));
        assertEquals("4.3.0", customers.path("muleVersion").asText());
        assertEquals("customers archive", new String(Files.readAllBytes(new File(deployed, "customers-api.zip").toPath()), StandardCharsets.UTF_8));

        // With no billing-app module, billing-api is skipped and the run still succeeds.
        assertFalse(new File(deployed, "billing-api.json").exists());

        // a second run updates the application that stands
        Files.write(layer.toPath(), new String(Files.readAllBytes(layer.toPath()), StandardCharsets.UTF_8).replace("workers: 2", "workers: 3")
                .getBytes(StandardCharsets.UTF_8));
        // The rerun must not fail on an application that the first run created.
        deploy("alice-pw", layer.getPath());
        assertEquals(3, new ObjectMapper().readTree(new File(deployed, "orders-api.json")).path("workers").asInt());
    }

    @Test
    public void runsOnceForTheWholeReactorSoEachApiIsDeployedOnce() throws Exception {
        // Maven runs an aggregator goal once a build, where it would run any other once a module
        try (Reader descriptor = new InputStreamReader(getClass().getResourceAsStream("/META-INF/maven/plugin.xml"), StandardCharsets.UTF_8)) {
            // Reads plugin.xml from the test classpath, so the plugin descriptor must be generated
            // before the tests run.
            assertTrue(new PluginDescriptorBuilder().build(descriptor).getMojo("deploy").isAggregator());
        }
    }

    @Test
    public void aWrongPasswordFailsWithTheDeployersMessage() throws Exception {
        try {
            // orders-api is the first entry with a module, so the login refusal surfaces while
            // deploying it, before anything is saved.
            deploy("wrong", layer.getPath());
            fail("deployed with a wrong password");
        } catch (MojoExecutionException e) {
            assertEquals("Deployment of orders-api failed: POST /accounts/login answered 401 {\"message\":\"Invalid username or password\"}",
                    e.getMessage());
        }
        assertFalse(new File(deployed, "orders-api.json").exists());
    }

    @Test
    public void aMissingLayerFileFailsWithItsMessage() throws Exception {
        File missing = new File(folder.getRoot(), "missing.yaml");
        try {
            deploy("alice-pw", missing.getPath());
            fail("deployed without a layer file");
        } catch (MojoExecutionException e) {
            // The goal passes on the message of the file-not-found error it meets.
            assertEquals(missing.getPath() + " (No such file or directory)", e.getMessage());
        }
    }
}
