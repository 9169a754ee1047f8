package org.mule.tools.devkit.sonar;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.SonarPlugin;

/**
 * This class is the entry point for all extensions.
 */
public class SonarStructurePlugin extends SonarPlugin {

    /**
     * Sonar loads only the extension classes listed here; add new ones to this list.
     */
    public List getExtensions() {
        return Arrays.asList(SonarStructureLanguage.class, SonarStructureProfile.class);
    }

}
