/*
 * Registers the Git language and its empty default rules profile as this Sonar plugin's
 * extensions.
 */
package org.mule.tools.devkit.sonar;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.SonarPlugin;

public final class SonarGitPlugin extends SonarPlugin {

    public List getExtensions() {
        return Arrays.asList(SonarGitLanguage.class, SonarGitProfile.class);
    }
}
