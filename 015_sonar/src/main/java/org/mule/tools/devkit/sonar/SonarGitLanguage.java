package org.mule.tools.devkit.sonar;

import org.sonar.api.resources.AbstractLanguage;

public final class SonarGitLanguage extends AbstractLanguage {

    /**
     * plugin key for this language.
     */
    public static final String KEY = "git";

    /**
     * plugin name for this language.
     */
    public static final String NAME = "Git";

    /**
     * File suffix of the files handled by this language.
     */
    public static final String GIT_FILE_SUFFIX = ".gitignore";

    public SonarGitLanguage() {
        super(KEY, NAME);
    }

    /**
     * Only files ending in .gitignore belong to this language; each call returns a new
     * single-element array.
     */
    public String[] getFileSuffixes() {
        return new String[] { GIT_FILE_SUFFIX };
    }
}
