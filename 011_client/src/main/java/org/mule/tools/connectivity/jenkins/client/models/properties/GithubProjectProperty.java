/*
 * Job property linking the job to a GitHub project page; the URL given at construction is inserted
 * unchanged into projectUrl.
 */
package org.mule.tools.connectivity.jenkins.client.models.properties;

public class GithubProjectProperty implements JenkinsProperty {

    /**
     * Final and set once, so an instance always renders the same fragment.
     */
    private final String projectUrl;

    public GithubProjectProperty(String projectUrl) {
        this.projectUrl = projectUrl;
    }

    @Override
    public String getXmlConfig() {
        return  "<com.coravy.hudson.plugins.github.GithubProjectProperty plugin=\"github@1.18.2\">\n" +
                "     <projectUrl>" + projectUrl + "</projectUrl>\n" +
                "</com.coravy.hudson.plugins.github.GithubProjectProperty>";

    }
}
