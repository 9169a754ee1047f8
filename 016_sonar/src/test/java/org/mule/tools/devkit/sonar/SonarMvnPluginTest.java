/*
 * Checks that the plugin lists two extension classes, the language and then its profile. The
 * language must have the key mvn and the single suffix pom.xml. The profile must be that
 * language's default, named Empty way, with no active rules.
 */
package org.mule.tools.devkit.sonar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.sonar.api.profiles.RulesProfile;
import org.sonar.api.utils.ValidationMessages;

public class SonarMvnPluginTest {

    @Test
    public void listsTheLanguageAndItsEmptyDefaultProfile() throws Exception {
        List<?> extensions = new SonarMvnPlugin().getExtensions();
        assertEquals(2, extensions.size());

        // Extensions come back as classes, so each one is made through its no-argument
        // constructor.
        SonarMvnLanguage language = (SonarMvnLanguage) ((Class<?>) extensions.get(0)).newInstance();
        assertEquals("mvn", language.getKey());
        assertArrayEquals(new String[] { "pom.xml" }, language.getFileSuffixes());

        SonarMvnProfile definition = (SonarMvnProfile) ((Class<?>) extensions.get(1)).newInstance();
        RulesProfile profile = definition.createProfile(ValidationMessages.create());
        assertEquals("Empty way", profile.getName());
        assertEquals(language.getKey(), profile.getLanguage());
        assertTrue(profile.getDefaultProfile());
        assertTrue(profile.getActiveRules().isEmpty());
    }
}
