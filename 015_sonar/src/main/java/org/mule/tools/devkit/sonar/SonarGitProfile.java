/*
 * Defines a rules profile for the Git language key that has no rules added.
 */
package org.mule.tools.devkit.sonar;

import org.sonar.api.profiles.ProfileDefinition;
import org.sonar.api.profiles.RulesProfile;
import org.sonar.api.utils.ValidationMessages;

public class SonarGitProfile extends ProfileDefinition {

	public RulesProfile createProfile(ValidationMessages validation) {
		RulesProfile rulesProfile = RulesProfile.create("Empty way", SonarGitLanguage.KEY);
		// Marking it default lets Git files use it unless another profile is chosen.
		rulesProfile.setDefaultProfile(true);
		return rulesProfile;
	}
}
