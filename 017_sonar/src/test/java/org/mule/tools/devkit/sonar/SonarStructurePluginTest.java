/*
 * Checks that the plugin lists two extension classes, the language and then its profile. The
 * language must have the key struct and the single suffix .txt. The profile must be that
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

public class SonarStructurePluginTest {

    @Test
    public void listsTheLanguageAndItsEmptyDefaultProfile() throws Exception {
        List<?> extensions = new SonarStructurePlugin().getExtensions();
        assertEquals(2, extensions.size());

        // Extensions come back as classes, so each one is made through its no-argument
        // constructor.
        SonarStructureLanguage language = (SonarStructureLanguage) ((Class<?>) extensions.get(0)).newInstance();
        assertEquals("struct", language.getKey());
        assertArrayEquals(new String[] { ".txt" }, language.getFileSuffixes());
        // the host matches a suffix against the end of a file's name
        assertTrue("structure.txt".endsWith(language.getFileSuffixes()[0]));

        SonarStructureProfile definition = (SonarStructureProfile) ((Class<?>) extensions.get(1)).newInstance();
        // createProfile gets a fresh ValidationMessages to report into.
        RulesProfile profile = definition.createProfile(ValidationMessages.create());
        assertEquals("Empty way", profile.getName());
        assertEquals(language.getKey(), profile.getLanguage());
        assertTrue(profile.getDefaultProfile());
        assertTrue(profile.getActiveRules().isEmpty());
    }
}
