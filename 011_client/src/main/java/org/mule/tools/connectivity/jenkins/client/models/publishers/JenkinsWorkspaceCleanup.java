/*
 * Publisher that wipes the job workspace after every build result, deleting directories and never
 * failing the build; only the deferred-wipeout flag is configurable, and everything else is fixed
 * text.
 */
package org.mule.tools.connectivity.jenkins.client.models.publishers;

public class JenkinsWorkspaceCleanup implements JenkinsPublisher {

    /**
     * Deferred wipeout stays enabled by default, since this flag is the switch that disables it.
     */
    public static final boolean DEFAULT_DISABLE_DEFERRED_WIPEOUT = false;

    private final boolean disableDeferredWipeout;

    public JenkinsWorkspaceCleanup() {
        this.disableDeferredWipeout = DEFAULT_DISABLE_DEFERRED_WIPEOUT;
    }

    public JenkinsWorkspaceCleanup(boolean disableDeferredWipeout) {
        this.disableDeferredWipeout = disableDeferredWipeout;
    }

    @Override
    public String getXmlConfig() {
        // The boolean is concatenated as the literal true or false; for example new
        // JenkinsWorkspaceCleanup(true) yields
        // <disableDeferredWipeout>true</disableDeferredWipeout>, while the no-argument constructor
        // yields false.
        return "    <hudson.plugins.ws__cleanup.WsCleanup plugin=\"ws-cleanup@0.40\">\n" +
               "        <patterns class=\"empty-list\"/>\n" +
               "        <deleteDirs>true</deleteDirs>\n" +
               "        <skipWhenFailed>false</skipWhenFailed>\n" +
               "        <cleanWhenSuccess>true</cleanWhenSuccess>\n" +
               "        <cleanWhenUnstable>true</cleanWhenUnstable>\n" +
               "        <cleanWhenFailure>true</cleanWhenFailure>\n" +
               "        <cleanWhenNotBuilt>true</cleanWhenNotBuilt>\n" +
               "        <cleanWhenAborted>true</cleanWhenAborted>\n" +
               "        <notFailBuild>false</notFailBuild>\n" +
               "        <cleanupMatrixParent>false</cleanupMatrixParent>\n" +
               "        <externalDelete/>\n" +
               "        <disableDeferredWipeout>" + disableDeferredWipeout + "</disableDeferredWipeout>\n" +
               "    </hudson.plugins.ws__cleanup.WsCleanup>";
    }
}
