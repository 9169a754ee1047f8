/*
 * Defines a Sonar language keyed "mvn" whose only file suffix is pom.xml, so Maven POM files are
 * analyzed under it.
 */
package org.mule.tools.devkit.sonar;

import org.sonar.api.resources.AbstractLanguage;

public final class SonarMvnLanguage extends AbstractLanguage {
  public static final String KEY = "mvn";
  public static final String NAME = "Maven";
  public static final String MVN_FILE_SUFFIX = "pom.xml";

  public SonarMvnLanguage() {
    super(KEY, NAME);
  }

  @Override
  public String[] getFileSuffixes() {
    return new String[]{MVN_FILE_SUFFIX};
  }
}
