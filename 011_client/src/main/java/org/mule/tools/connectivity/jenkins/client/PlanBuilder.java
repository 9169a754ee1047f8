/*
 * Turns job XML into Jenkins jobs through the jenkins-client JenkinsServer: createOrUpdate decides
 * between creating and updating by looking the name up first, and deletePlan removes a job by
 * name.
 */
package org.mule.tools.connectivity.jenkins.client;

import com.offbytwo.jenkins.JenkinsServer;

import java.io.IOException;

import org.mule.tools.connectivity.jenkins.client.retrievers.WebDavMuleVersionsRetriever;

/**
 * Creates, updates and deletes the jobs (plans) of a Jenkins server.
 */
public class PlanBuilder
{

    private final JenkinsServer jenkinsServer;

    public PlanBuilder(JenkinsServer jenkinsServer, WebDavMuleVersionsRetriever muleVersionRetriever)
    {
        this.jenkinsServer = jenkinsServer;
    }

    /**
     * Creates the job with this configuration, or replaces the configuration of the job that
     * exists under that name.
     */
    public void createOrUpdate(String xml, String jobName) throws IOException
    {
        // getJob gives null when the server has no job of that name, so creation is chosen;
        // otherwise the given XML replaces the job's whole configuration. The true passed on every
        // call asks the client to fetch and send the CSRF crumb with the request.
        if (jenkinsServer.getJob(jobName) == null)
        {
            jenkinsServer.createJob(jobName, xml, true);
        }
        else
        {
            jenkinsServer.updateJob(jobName, xml, true);
        }
    }

    public void deletePlan(String jobName) throws IOException
    {
        jenkinsServer.deleteJob(jobName, true);
    }

}
