package org.mule.tools.devkit.sonar;

import org.sonar.api.profiles.ProfileDefinition;
import org.sonar.api.profiles.RulesProfile;
import org.sonar.api.utils.ValidationMessages;

public class SonarStructureProfile extends ProfileDefinition {

    @Override
    public RulesProfile createProfile(final ValidationMessages validation) {
        // This profile has no rules and is the default for the struct language key.
        final RulesProfile profile = RulesProfile.create("Empty way", SonarStructureLanguage.KEY);
        profile.setDefaultProfile(true);
        return profile;
    }
}
