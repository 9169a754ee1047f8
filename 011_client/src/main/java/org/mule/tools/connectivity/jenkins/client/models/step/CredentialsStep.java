/*
 * Reads the file when the step is built and passes the resulting two-line command to ShellStep,
 * whose XML escaping carries the command into the job.
 */
package org.mule.tools.connectivity.jenkins.client.models.step;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.mule.tools.connectivity.jenkins.client.util.StringUtils;

/**
 * Writes a local file, such as a credentials properties file, into the job's workspace: the file
 * found in folderPath is carried in the step as base64 text, folded into lines with
 * backslash-newline, and decoded into destinyLocation (a folder of the workspace; its root when
 * null).
 */
public class CredentialsStep extends ShellStep {

    private static final int LINE_LENGTH = 76;

    public CredentialsStep(String folderPath, String fileName, String destinyLocation) throws IOException {
        // With destinyLocation "conf" and fileName "a.properties" the target is conf/a.properties;
        // with null it is a.properties. Both paths are relative to the workspace the shell starts
        // in.
        super(command(new File(folderPath, fileName), destinyLocation == null ? fileName : destinyLocation + "/" + fileName));
    }

    private static String command(File file, String destination) throws IOException {
        String content = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        // mkdir -p creates the target folder first; for a bare file name dirname gives ".", which
        // already exists. Inside double quotes the shell drops each backslash-newline pair, so
        // base64 -d receives the folded text as one unbroken string.
        return "mkdir -p \"$(dirname '" + destination + "')\"\n" +
                "echo \"" + StringUtils.reduceWithNewlines(content, LINE_LENGTH) + "\" | base64 -d > '" + destination + "'\n";
    }
}
