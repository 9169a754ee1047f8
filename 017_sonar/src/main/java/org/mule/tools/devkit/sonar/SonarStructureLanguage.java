/*
 * Defines a Sonar language with key "struct" and name "Structure", matched to source files by a
 * single suffix.
 */
package org.mule.tools.devkit.sonar;

import org.sonar.api.resources.AbstractLanguage;

public class SonarStructureLanguage extends AbstractLanguage {

    public static final String KEY = "struct";
    public static final String NAME = "Structure";
    public static final String STRUCT_FILE_SUFFIX = ".txt";

    public SonarStructureLanguage() {
        super(KEY, NAME);
    }

    @Override
    public String[] getFileSuffixes() {
        // A new array is built on each call, holding only the ".txt" suffix.
        return new String[]{STRUCT_FILE_SUFFIX};
    }
}
