package org.mule.tools.muleforge.deployer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;

/**
 * Goal which deploys the project's distribution archives (.zip and .tar.gz) to the
 * distribution site.
 *
 * @goal deploy
 * @phase deploy
 * @requiresProject true
 */
public class MuleForgeDistributionDeployer extends AbstractMuleForgeDeployer
{

    /**
     * The name of the distribution binaries.
     *
     * @parameter expression="${project.artifactId}-${project.version}-bin[.zip|.tar.gz]"
     * @required
     */
    private String distributionFilename;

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
     * The domain name under which to deploy project distribution artifacts.  If you are
     * providing an overriding value for this parameter, be sure to encapsulate it in the
     * <domainName> element of this plugin.
     *
     * @parameter expression="${domainName}"
     */
    private String domainName;

    /**
     * Cache for the deploy URL.
     */
    private String deployUrl = null;

    /**
     * Acquire the deployment URL for the distribution binary.  The determined deployment URL looks like
     * {@code [distSiteUrl]/[domainName]/}.
     *
     * @return the distribution binary deployment URL
     * @throws MojoExecutionException occurs if we cannot acquire the 'domainName' value
     */
    protected String getDeploymentUrl() throws MojoExecutionException
    {
        // The URL is built once and cached, so the domain lookup and the three log lines run only
        // on the first call; later calls return the same string.
        if (deployUrl == null)
        {
            // A configured domainName that is empty counts as unset and falls back to the POM
            // property named "domainName".
            if (domainName == null || "".equals(domainName))
            {
                domainName = super.project.getProperties().getProperty("domainName");
            }
            if (domainName == null)
            {
                throw new MojoExecutionException(
                    "The 'domainName' property must be set either as a POM property or in the <configuration> " +
                        "element of this plugin");
            }
            // For a site URL "S" and domain "foo" this gives "S/foo/", always with a trailing
            // slash.
            deployUrl = new StringBuffer().append(distSiteUrl).append("/").append(domainName).append("/").toString();

            getLog().info("Distribution File=" + distributionFilename);
            getLog().info("Distribution Site URL=" + deployUrl);
            getLog().info("Distribution Site ID=" + distSiteId);
        }
        return deployUrl;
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
     * @return the .zip and .tar.gz distribution archives
     * @throws MojoExecutionException found no files to upload
     */
    protected List getFilesToDeploy() throws MojoExecutionException
    {
        List files = new ArrayList(2);
        String baseDir = super.project.getBasedir().getAbsolutePath();
        // trim a trailing "target/checkout" to get back to the project root
        if (baseDir.endsWith("target/checkout"))
        {
            // Cuts from the first "target/checkout" onward and keeps the separator before it, e.g.
            // "/p/target/checkout" becomes "/p/".
            baseDir = baseDir.substring(0, baseDir.indexOf("target/checkout"));
        }

        // The default name ends with the extensions in brackets, "app-1.0-bin[.zip|.tar.gz]": they
        // are cut off, so the candidates are target/app-1.0-bin.zip and target/app-1.0-bin.tar.gz
        // under the project root.
        String name = distributionFilename.split("\\[")[0];
        File zipFile = new File(baseDir, new StringBuffer("target/")
            .append(name).append(".zip").toString());
        File tarFile = new File(baseDir, new StringBuffer("target/")
            .append(name).append(".tar.gz").toString());

        // This throws only when neither archive exists; if at least one is present, both File
        // objects are returned.
        if (!(zipFile.exists() || tarFile.exists()))
        {
            throw new MojoExecutionException(
                new StringBuffer("The no distribution")
                    .append("archive found at: ").append(zipFile.getAbsolutePath())
                    .append(" or ").append(tarFile.getAbsolutePath()).toString());
        }
        files.add(zipFile);
        files.add(tarFile);
        return files;
    }
}
