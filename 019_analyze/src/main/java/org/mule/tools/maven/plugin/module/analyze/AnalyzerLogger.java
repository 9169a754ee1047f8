/*
 * Declares a one-method callback that receives text messages as plain strings.
 */
package org.mule.tools.maven.plugin.module.analyze;

public interface AnalyzerLogger {
    void log(String message);
}
