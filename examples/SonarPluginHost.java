/*
 * Loads a plug-in jar the way the host would, with a class loader whose parent supplies the API,
 * so classes such as Language are shared and the casts and instanceof checks work. The class named
 * by the manifest's Plugin-Class attribute is built with its no-argument constructor, and each
 * extension it lists is treated as a class and built the same way. Languages print their key, name
 * and suffixes, and profile definitions print the profile they create. Other extensions are built
 * but ignored.
 */
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import org.sonar.api.SonarPlugin;
import org.sonar.api.profiles.ProfileDefinition;
import org.sonar.api.profiles.RulesProfile;
import org.sonar.api.resources.Language;
import org.sonar.api.utils.ValidationMessages;

/**
 * Does the host's part for a built language plug-in jar: reads the plug-in class from the
 * manifest, loads it from the jar, creates each extension and prints what the host reads.
 * Run with the sonar-plugin-api on the class path; the jar is the only argument.
 */
public class SonarPluginHost {

    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]);
        String pluginClass;
        try (JarFile file = new JarFile(jar)) {
            pluginClass = file.getManifest().getMainAttributes().getValue("Plugin-Class");
        }
        ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, SonarPluginHost.class.getClassLoader());
        SonarPlugin plugin = (SonarPlugin) loader.loadClass(pluginClass).getDeclaredConstructor().newInstance();
        for (Object extension : plugin.getExtensions()) {
            // Each extension must be a Class with an accessible no-argument constructor; an
            // extension given as an instance would fail this cast.
            Object instance = ((Class<?>) extension).getDeclaredConstructor().newInstance();
            if (instance instanceof Language) {
                Language language = (Language) instance;
                System.out.println("language " + language.getKey() + " (" + language.getName() + ") suffixes "
                        + String.join(" ", language.getFileSuffixes()));
            } else if (instance instanceof ProfileDefinition) {
                RulesProfile profile = ((ProfileDefinition) instance).createProfile(ValidationMessages.create());
                System.out.println("profile \"" + profile.getName() + "\" language " + profile.getLanguage()
                        + " default " + profile.getDefaultProfile());
            }
        }
    }
}
