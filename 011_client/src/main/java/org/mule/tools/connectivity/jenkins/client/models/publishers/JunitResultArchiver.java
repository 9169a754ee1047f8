/*
 * Publisher that archives JUnit XML results matching an Ant-style path pattern, by default every
 * surefire report file under any directory depth.
 */
package org.mule.tools.connectivity.jenkins.client.models.publishers;

public class JunitResultArchiver implements JenkinsPublisher {

    public static final String DEFAULT_TEST_RESULTS_LOCATION = "**/surefire-reports/*.xml";

    private String testResults;

    public JunitResultArchiver() {
        this.testResults = DEFAULT_TEST_RESULTS_LOCATION;
    }

    /**
     * The pattern is inserted as given; a null yields the literal text null as the pattern.
     */
    public JunitResultArchiver(String testResults) {
        this.testResults = testResults;
    }

    @Override
    public String getXmlConfig() {
        // Long standard output is not kept and the health scale factor is fixed at 1.0.
        return "        <hudson.tasks.junit.JUnitResultArchiver plugin=\"junit@1.2-beta-4\">\n" +
               "            <testResults>" + testResults + "</testResults>\n" +
               "            <keepLongStdio>false</keepLongStdio>\n" +
               "            <testDataPublishers/>\n" +
               "            <healthScaleFactor>1.0</healthScaleFactor>\n" +
               "        </hudson.tasks.junit.JUnitResultArchiver>";
    }
}
