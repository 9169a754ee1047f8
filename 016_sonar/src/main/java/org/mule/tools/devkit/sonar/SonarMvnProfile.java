/*
 * Builds a quality profile for the mvn language that holds no rules.
 */
package org.mule.tools.devkit.sonar;

import org.sonar.api.profiles.ProfileDefinition;
import org.sonar.api.profiles.RulesProfile;
import org.sonar.api.utils.ValidationMessages;

public class SonarMvnProfile extends ProfileDefinition {

  @Override
  public RulesProfile createProfile(ValidationMessages validation) {
    RulesProfile rulesProfile = RulesProfile.create("Empty way", SonarMvnLanguage.KEY);
    // Marking it default makes Sonar apply this rule-less profile to mvn files unless another
    // profile is chosen.
    rulesProfile.setDefaultProfile(true);
    return rulesProfile;
  }
}
