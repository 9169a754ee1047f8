/*
 * Base of the deploy goals: a subclass supplies the target URL, the id of the site whose
 * credentials are used, and the list of files, and execute uploads each existing file by its name
 * into that URL over WebDAV. The URL and the file list are read before any connection is made, so
 * a subclass can fail early with MojoExecutionException. Credentials come from the matching server
 * in the settings, if there is one. The connection is always closed, and a failure to close is
 * only logged.
 */
package org.mule.tools.muleforge.deployer;

import java.io.File;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.WagonException;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.providers.webdav.WebDavWagon;
import org.apache.maven.wagon.repository.Repository;

/**
 * Uploads the files that a goal names to its deployment URL on the distribution site, with the
 * credentials of the &lt;server&gt; in your ~/.m2/settings.xml whose id is the deployment site id.
 */
public abstract class AbstractMuleForgeDeployer extends AbstractMojo
{

    /**
     * The project whose files are deployed.
     *
     * @parameter expression="${project}"
     * @required
     * @readonly
     */
    protected MavenProject project;

    /**
     * The user's settings, which hold the credentials of the distribution site.
     *
     * @parameter expression="${settings}"
     * @required
     * @readonly
     */
    protected Settings settings;

    protected abstract String getDeploymentUrl() throws MojoExecutionException;

    protected abstract String getDeploymentSiteId();

    /**
     * A raw list: execute casts each element to File, so any other element ends in a
     * ClassCastException during upload.
     */
    protected abstract List getFilesToDeploy() throws MojoExecutionException;

    public void execute() throws MojoExecutionException
    {
        String url = getDeploymentUrl();
        List files = getFilesToDeploy();

        AuthenticationInfo authentication = new AuthenticationInfo();
        // When no server has this id, the AuthenticationInfo stays empty and the connection is
        // tried without a user or password.
        Server server = settings.getServer(getDeploymentSiteId());
        if (server != null)
        {
            authentication.setUserName(server.getUsername());
            authentication.setPassword(server.getPassword());
        }

        Wagon wagon = new WebDavWagon();
        try
        {
            // The site id is asked for a second time here, to name the repository. It is the same
            // id used for the credentials lookup above.
            wagon.connect(new Repository(getDeploymentSiteId(), url), authentication);
            for (Object each : files)
            {
                File file = (File) each;
                // a goal may name files that are not there, such as a .tar.gz beside a .zip
                if (file.exists())
                {
                    getLog().info("Uploading " + file.getName() + " to " + url);
                    // The file goes under its bare name directly below the URL, so two files with
                    // the same name from different folders overwrite each other. Any folder
                    // structure must be part of the URL the subclass returns.
                    wagon.put(file, file.getName());
                }
            }
        }
        catch (WagonException e)
        {
            // Any WagonException from connect or put stops the loop, and files already sent stay
            // on the site.
            throw new MojoExecutionException("Failed to deploy to " + url + ": " + e.getMessage(), e);
        }
        finally
        {
            try
            {
                // This runs even when connect failed. A failing disconnect is only logged as a
                // warning, so it cannot replace the exception thrown above.
                wagon.disconnect();
            }
            catch (WagonException e)
            {
                getLog().warn("Failed to disconnect from " + url, e);
            }
        }
    }
}
