/*
 * Renders the scm element of a job's XML. It sets one remote, made of the repository URL and a
 * credentials id, and one branch spec, with no submodule handling and no extensions.
 * JenkinsConfigBuilder puts this fragment into the job template in place of its SCM placeholder.
 */
package org.mule.tools.connectivity.jenkins.client.models.scm;

import org.apache.commons.lang3.StringEscapeUtils;
import org.mule.tools.connectivity.jenkins.client.models.JenkinsModel;

/**
 * Git SCM that checks out one branch of a GitHub repository with the given Jenkins credentials.
 */
public class GithubSCM implements JenkinsModel
{
    String repository;
    String branch;
    String credentialsId;

    public GithubSCM(String repository, String branch, String credentialsId)
    {
        this.repository = repository;
        this.branch = branch;
        this.credentialsId = credentialsId;
    }

    @Override
    public String getXmlConfig()
    {
        // Each value is passed through escapeXml10 before it is placed between the tags. An
        // ampersand in a URL query, for example, is written as &amp;, and Jenkins reads back the
        // original string. The branch text goes into the branch spec exactly as given, with no
        // added prefix.
        return "<scm class=\"hudson.plugins.git.GitSCM\" plugin=\"git@2.3.5\">\n" +
               "    <configVersion>2</configVersion>\n" +
               "    <userRemoteConfigs>\n" +
               "      <hudson.plugins.git.UserRemoteConfig>\n" +
               "        <url>" + StringEscapeUtils.escapeXml10(repository) + "</url>\n" +
               "        <credentialsId>" + StringEscapeUtils.escapeXml10(credentialsId) + "</credentialsId>\n" +
               "      </hudson.plugins.git.UserRemoteConfig>\n" +
               "    </userRemoteConfigs>\n" +
               "    <branches>\n" +
               "      <hudson.plugins.git.BranchSpec>\n" +
               "        <name>" + StringEscapeUtils.escapeXml10(branch) + "</name>\n" +
               "      </hudson.plugins.git.BranchSpec>\n" +
               "    </branches>\n" +
               "    <doGenerateSubmoduleConfigurations>false</doGenerateSubmoduleConfigurations>\n" +
               "    <submoduleCfg class=\"list\"/>\n" +
               "    <extensions/>\n" +
               "  </scm>";
    }
}
