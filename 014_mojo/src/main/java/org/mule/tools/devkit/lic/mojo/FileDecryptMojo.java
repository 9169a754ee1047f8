/*
 * Maven goal, runnable without a project, that reads the whole file at the inherited path data,
 * decrypts its bytes with the key returned by getKey, and writes the plain bytes to the working
 * directory. The usePublic flag is passed to getKey to choose which key of the pair is used.
 */
package org.mule.tools.devkit.lic.mojo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.mule.tools.devkit.lic.security.KeyHandler;

/**
 * Goal which decrypts an input file using a Private/Public key pair.
 */
@Mojo(name = "decrypt", requiresProject = false)
public class FileDecryptMojo extends AbstractSecurityMojo
{

    @Parameter(property = "use.pub", defaultValue = "false")
    private boolean usePublic;

    /**
     * Main method of the Mojo.
     *
     * @throws MojoFailureException if there is a failure during decryption.
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // The inherited execute runs before any file is read.
        super.execute();

        try
        {
            final byte[] dataToDecrypt = Files.readAllBytes(Paths.get(data));

            final byte[] decrypted = KeyHandler.decrypt(dataToDecrypt, getKey(usePublic));

            // FilenameUtils.getName drops the directory, so an input of /tmp/in/x.bin is written
            // as x.bin.dec in the current directory, not beside the input.
            FileUtils.writeByteArrayToFile(new File(FilenameUtils.getName(data) + ".dec"), decrypted);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Every exception ends here as one failure that names the input and the keystore; the
            // cause itself only reaches the printed stack trace.
            throw new MojoFailureException("Failed to decrypt " + data + " with the keystore " + keystore);
        }
    }

}
