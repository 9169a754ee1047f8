/*
 * Hands Sonar the plugin's two extensions: the Maven language and its quality profile.
 */
package org.mule.tools.devkit.sonar;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.SonarPlugin;

public class SonarMvnPlugin extends SonarPlugin {

  public List getExtensions() {
    return Arrays.asList(SonarMvnLanguage.class, SonarMvnProfile.class);
  }

}
