/*
 * Runs the schema goal end to end against a live WebDAV site and reads the results back over HTTP.
 * deploy() builds a Maven project rooted in a temporary folder and settings that hold one server's
 * credentials, sets them by reflection into the goal's fields and runs it. get() opens a GET with
 * the same credentials under the same site URL. Each test writes its resources first, then
 * deploys, then checks which paths the site holds.
 */
package org.mule.tools.muleforge.deployer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploys to the WebDAV site that .ci/run starts (stubs/webdav).
 */
public class MuleForgeSchemaDeployerTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets its own folder under the
     * webdav.url property, made distinct by System.nanoTime(), and never sees another run's
     * uploads.
     */
    private final String site = System.getProperty("webdav.url") + "/schemas-" + System.nanoTime();

    private void deploy() throws Exception
    {
        MavenProject project = new MavenProject();
        // The pom is never written. Only its parent matters, because MavenProject takes its base
        // directory from it, and the tests write their schemas under that folder.
        project.setFile(new File(folder.getRoot(), "pom.xml"));
        project.setGroupId("org.acme.connectors");
        project.setArtifactId("crm");
        project.setVersion("1.0");
        Server server = new Server();
        // This id must equal distSiteId below, or execute finds no server and connects without a
        // user or password.
        server.setId("deploy-download");
        server.setUsername("deployer");
        server.setPassword("deployer-pw");
        Settings settings = new Settings();
        settings.addServer(server);

        MuleForgeSchemaDeployer goal = new MuleForgeSchemaDeployer();
        // Pairs of field name and value. Each field is looked up on the goal's class first and
        // then on AbstractMuleForgeDeployer, because getDeclaredField does not search
        // superclasses.
        Object[][] values = { { "project", project }, { "settings", settings }, { "distSiteUrl", site }, { "distSiteId", "deploy-download" } };
        for (Object[] value : values)
        {
            Field field;
            try
            {
                field = MuleForgeSchemaDeployer.class.getDeclaredField((String) value[0]);
            }
            catch (NoSuchFieldException e)
            {
                field = AbstractMuleForgeDeployer.class.getDeclaredField((String) value[0]);
            }
            // Lifts access checks, since the fields set here need not be public.
            field.setAccessible(true);
            field.set(goal, value[1]);
        }
        goal.execute();
    }

    private HttpURLConnection get(String path) throws Exception
    {
        HttpURLConnection get = (HttpURLConnection) new URL(site + path).openConnection();
        // Builds the Basic header by hand from the same user and password as the deploy-download
        // server: base64 of "deployer:deployer-pw".
        get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("deployer:deployer-pw".getBytes(StandardCharsets.UTF_8)));
        return get;
    }

    @Test
    public void putsEverySchemaUnderTheGroupArtifactAndVersion() throws Exception
    {
        File metaInf = folder.newFolder("src", "main", "resources", "META-INF");
        Files.write(new File(metaInf, "mule-crm.xsd").toPath(), "<xs:schema/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(metaInf, "mule-crm-types.xsd").toPath(), "<xs:schema types=''/>".getBytes(StandardCharsets.UTF_8));
        // A file that is not .xsd, placed in the same folder, checks that only schemas are taken;
        // the last assertion expects a 404 for it.
        Files.write(new File(metaInf, "spring.schemas").toPath(), "no schema".getBytes(StandardCharsets.UTF_8));

        deploy();

        for (String schema : new String[] { "mule-crm.xsd", "mule-crm-types.xsd" })
        {
            // Schemas land under the group id split into folders, then the artifact id and the
            // version: org.acme.connectors, crm and 1.0 give /org/acme/connectors/crm/1.0/.
            try (InputStream in = get("/org/acme/connectors/crm/1.0/" + schema).getInputStream())
            {
                assertEquals(new String(Files.readAllBytes(new File(metaInf, schema).toPath()), StandardCharsets.UTF_8),
                    IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        assertEquals(404, get("/org/acme/connectors/crm/1.0/spring.schemas").getResponseCode());
    }

    @Test
    public void aProjectWithoutSchemasUploadsNothing() throws Exception
    {
        deploy();
        // A 404 even for the top folder of the group path shows that no folder was made when there
        // was nothing to upload.
        assertEquals(404, get("/org").getResponseCode());
    }
}
