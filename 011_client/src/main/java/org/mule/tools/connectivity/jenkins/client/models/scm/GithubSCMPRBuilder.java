/*
 * Builds the Git SCM block for a pull-request job: it fetches every pull request ref from the
 * repository URL and checks out the configured branch spec. The URL and branch come from the
 * constructor or the setters and are read only when getXmlConfig runs, so setters must be called
 * before rendering.
 */
package org.mule.tools.connectivity.jenkins.client.models.scm;

import org.mule.tools.connectivity.jenkins.client.models.JenkinsModel;

public class GithubSCMPRBuilder implements JenkinsModel
{
    String gitHubUrl;
    String gitHubBranch;

    public String getGitHubUrl()
    {
        return gitHubUrl;
    }

    public void setGitHubUrl(String gitHubUrl)
    {
        this.gitHubUrl = gitHubUrl;
    }

    public String getGitHubBranch()
    {
        return gitHubBranch;
    }

    public void setGitHubBranch(String gitHubBranch)
    {
        this.gitHubBranch = gitHubBranch;
    }

    @Override
    public String getXmlConfig()
    {
        return "<scm class=\"hudson.plugins.git.GitSCM\" plugin=\"git@2.3.5\">\n" +
               "    <configVersion>2</configVersion>\n" +
               "    <userRemoteConfigs>\n" +
               "      <hudson.plugins.git.UserRemoteConfig>\n" +
               "        <refspec>+refs/pull/*:refs/remotes/origin/pr/*</refspec>" +
               "        <url>" + gitHubUrl + "</url>\n" +
               "      </hudson.plugins.git.UserRemoteConfig>\n" +
               "    </userRemoteConfigs>\n" +
               "    <branches>\n" +
               "      <hudson.plugins.git.BranchSpec>\n" +
               "        <name>" + gitHubBranch + "</name>\n" +
               "      </hudson.plugins.git.BranchSpec>\n" +
               "    </branches>\n" +
               "    <doGenerateSubmoduleConfigurations>false</doGenerateSubmoduleConfigurations>\n" +
               "    <submoduleCfg class=\"list\"/>\n" +
               "    <extensions/>\n" +
               "  </scm>";
    }

    public GithubSCMPRBuilder(String gitHubUrl, String gitHubBranch)
    {
        this.gitHubUrl = gitHubUrl;
        this.gitHubBranch = gitHubBranch;

    }

    /**
     * Leaves both fields null; unless the setters run first, the XML contains the text null as URL
     * and branch name.
     */
    public GithubSCMPRBuilder()
    {
    }


}
