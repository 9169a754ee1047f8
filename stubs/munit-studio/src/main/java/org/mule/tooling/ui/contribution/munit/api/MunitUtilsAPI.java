/*
 * Stand-in for the MUnit utilities of the IDE (the host program), which is not rebuilt here: the
 * two members that the IDE plug-ins call. The runtime of a project is read from the runtimeId
 * attribute of the project's mule-project.xml, as in runtimeId="org.mule.tooling.server.3.7.0.ee".
 */
package org.mule.tooling.ui.contribution.munit.api;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.osgi.framework.Bundle;

/**
 * Returns bundle entry URLs for schema files and tests a project's runtime against bounds by
 * reading runtimeId from mule-project.xml and comparing major, then minor, numbers; any read,
 * parse or bound-format failure gives false.
 */
public class MunitUtilsAPI {

    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)");

    /**
     * @return the URL of folder/fileName in the bundle, or null when the bundle has no such entry
     */
    public static String resolveSchemaFilesInBundle(String fileName, String folder, Bundle bundle) {
        URL entry = bundle.getEntry(folder + "/" + fileName);
        return entry == null ? null : entry.toString();
    }

    /**
     * @return whether the major.minor runtime version of the file's project lies within min and
     * max, both included; false when the project names no runtime
     */
    public static boolean projectRuntimeIsBetween(IFile file, String min, String max) {
        try (InputStream project = file.getProject().getFile("mule-project.xml").getContents()) {
            String runtime = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(project)
                    .getDocumentElement().getAttribute("runtimeId");
            Matcher version = VERSION.matcher(runtime);
            return version.find() && compare(version, min) >= 0 && compare(version, max) <= 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static int compare(Matcher version, String bound) {
        Matcher other = VERSION.matcher(bound);
        other.find();
        int major = Integer.parseInt(version.group(1)) - Integer.parseInt(other.group(1));
        return major != 0 ? major : Integer.parseInt(version.group(2)) - Integer.parseInt(other.group(2));
    }
}
