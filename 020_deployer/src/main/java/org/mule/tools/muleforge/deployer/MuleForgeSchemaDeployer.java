package org.mule.tools.muleforge.deployer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Goal which deploys project schemas to the distribution site.  Project schema are located in
 * 'src/main/resources/META-INF' and should have a '.xsd' file extension.
 *
 * @goal deploy
 * @phase deploy
 * @requiresProject true
 */
public class MuleForgeSchemaDeployer extends AbstractMuleForgeDeployer
{

    public static final String META_INF_DIRECTORY = "src/main/resources/META-INF";

    public static final String SCHEMA_FILE_EXTENSION = ".xsd";

    /**
     * The URL of the distribution site.
     *
     * @parameter expression="${deploy.download.site}"
     * @required
     */
    private String distSiteUrl;

    /**
     * The ID of the distribution site.  This maps to the &lt;server&gt; in your ~/.m2/settings.xml.
     *
     * @parameter expression="deploy-download"
     * @required
     */
    private String distSiteId;


    /**
     * Acquire URL to which the schemas should be deployed.
     *
     * @return the deployment URL
     * @throws MojoExecutionException occurs if there is a problem acquiring the deployment URL
     */
    protected String getDeploymentUrl() throws MojoExecutionException
    {
        StringBuffer location = new StringBuffer();
        location.append(distSiteUrl).append("/");
        // Dots in the group id become path segments, e.g. group "org.mule.x", artifact "y",
        // version "1.0" give "S/org/mule/x/y/1.0", with no trailing slash.
        location.append(super.project.getGroupId().replaceAll("[.]", "/")).append("/").append(super.project.getArtifactId()).append("/").append(super.project.getVersion());
        return location.toString();
    }

    /**
     * Acquire the deployment site id, which is the &lt;id&gt; in the &lt;server&gt; in your ~/.m2/settings.xml.
     *
     * @return the deployment site id
     */
    protected String getDeploymentSiteId()
    {
        return distSiteId;
    }

    /**
     * Acquire the list of files that need to be uploaded.
     *
     * @return the project schemata, or an empty list if there are none
     */
    protected List getFilesToDeploy() throws MojoExecutionException
    {
        // The path is resolved against the project base directory, not the working directory.
        File file = new File(super.project.getBasedir(), META_INF_DIRECTORY);

        // listFiles returns null when the directory is missing or unreadable; the filter matches
        // the ".xsd" suffix case-sensitively.
        File[] files = file.listFiles(
            new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(SCHEMA_FILE_EXTENSION);
                }
            });

        // A missing directory and a directory with no schemas both give an empty list rather than
        // an error.
        if (files == null || files.length == 0)
        {
            return Collections.EMPTY_LIST;
        }
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(files);
    }
}
