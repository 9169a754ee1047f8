/*
 * Replacement for the deployment exception of the maker's Mule Maven plug-in, which may not be
 * used here: a deployment that failed.
 */
package org.mule.tools.maven.plugin.mule;

public class DeploymentException extends Exception {

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
