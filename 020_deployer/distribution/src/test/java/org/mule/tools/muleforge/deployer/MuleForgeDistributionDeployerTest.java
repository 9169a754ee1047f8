/*
 * Drives the MuleForge distribution deployer against a WebDAV server whose base URL comes from the
 * webdav.url system property. goal builds a deployer whose project pom lies in a temporary folder
 * and whose settings hold credentials for the deploy-download server id.
 * putsTheArchiveUnderTheDomain reads the upload back with those same credentials, and the other
 * test checks the two failure messages.
 */
package org.mule.tools.muleforge.deployer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploys to the WebDAV site that .ci/run starts (stubs/webdav).
 */
public class MuleForgeDistributionDeployerTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so each test gets its own site path under the
     * WebDAV root.
     */
    private final String site = System.getProperty("webdav.url") + "/dist-" + System.nanoTime();

    private MuleForgeDistributionDeployer goal(String domainName) throws Exception
    {
        MavenProject project = new MavenProject();
        // The pom sits at the folder root, so the target folder created beside it is where the
        // goal finds the archive.
        project.setFile(new File(folder.getRoot(), "pom.xml"));
        Server server = new Server();
        // The id matches distSiteId, which is how these credentials are tied to the site.
        server.setId("deploy-download");
        server.setUsername("deployer");
        server.setPassword("deployer-pw");
        Settings settings = new Settings();
        settings.addServer(server);

        MuleForgeDistributionDeployer goal = new MuleForgeDistributionDeployer();
        Object[][] values = { { "project", project }, { "settings", settings }, { "distSiteUrl", site }, { "distSiteId", "deploy-download" },
            { "distributionFilename", "crm-1.0-bin[.zip|.tar.gz]" }, { "domainName", domainName } };
        for (Object[] value : values)
        {
            Field field = field((String) value[0]);
            field.setAccessible(true);
            field.set(goal, value[1]);
        }
        return goal;
    }

    private static Field field(String name) throws NoSuchFieldException
    {
        try
        {
            return MuleForgeDistributionDeployer.class.getDeclaredField(name);
        }
        catch (NoSuchFieldException e)
        {
            // Fields missing from the deployer itself are looked up in AbstractMuleForgeDeployer,
            // one level up only.
            return AbstractMuleForgeDeployer.class.getDeclaredField(name);
        }
    }

    @Test
    public void putsTheArchiveUnderTheDomain() throws Exception
    {
        byte[] archive = "zip bytes".getBytes(StandardCharsets.UTF_8);
        folder.newFolder("target");
        Files.write(new File(folder.getRoot(), "target/crm-1.0-bin.zip").toPath(), archive);

        goal("connectors").execute();

        // The upload lands at the site, then the domain name, then the file name; the GET sends
        // the same basic credentials.
        HttpURLConnection get = (HttpURLConnection) new URL(site + "/connectors/crm-1.0-bin.zip").openConnection();
        get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("deployer:deployer-pw".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, get.getResponseCode());
        try (InputStream in = get.getInputStream())
        {
            assertArrayEquals(archive, IOUtils.toByteArray(in));
        }
    }

    @Test
    public void failsWithoutAnArchiveOrADomainName() throws Exception
    {
        try
        {
            // A fresh temporary folder holds no target archive.
            goal("connectors").execute();
            fail("deployed without an archive");
        }
        catch (MojoExecutionException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The no distributionarchive found at: "));
        }
        try
        {
            // The folder still holds no archive, yet the domain message comes out, so the domain
            // check runs before the archive lookup.
            goal(null).execute();
            fail("deployed without a domain name");
        }
        catch (MojoExecutionException e)
        {
            assertEquals("The 'domainName' property must be set either as a POM property or in the <configuration> element of this plugin",
                e.getMessage());
        }
    }
}
