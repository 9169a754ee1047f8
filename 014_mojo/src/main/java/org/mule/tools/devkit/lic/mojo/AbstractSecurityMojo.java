/*
 * Holds the four parameters shared by the key goals, plus two helpers. execute() rejects bad
 * parameter values with MojoFailureException before any work starts, and getKey loads one side of
 * the alias's key pair from the keystore using keystorePassword. The checks run in order, so only
 * the first problem is reported.
 */
package org.mule.tools.devkit.lic.mojo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;
import org.mule.tools.devkit.lic.security.KeyHandler;
import org.mule.tools.devkit.lic.security.KeyStoreException;

/**
 * Parent of the goals that work on a data file with a key pair of a keystore.
 */
public abstract class AbstractSecurityMojo extends AbstractMojo
{

    /**
     * Path to the file to work on.
     */
    @Parameter(required = true, property = "data")
    protected String data;

    /**
     * Path to the keystore.
     */
    @Parameter(required = true, property = "keystore")
    protected String keystore;

    /**
     * Alias of the key pair in the keystore.
     */
    @Parameter(required = true, property = "alias")
    protected String alias;

    /**
     * Password of the keystore and of its key.
     */
    @Parameter(required = true, property = "keystore.password")
    protected String keystorePassword;

    /**
     * Checks the parameters.
     *
     * @throws MojoFailureException if one is missing.
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // A blank value or a path that does not exist fails the goal. Existence is checked only
        // here, so a file removed afterwards surfaces in getKey as FileNotFoundException.
        if (StringUtils.isBlank(data) || !Files.exists(Paths.get(data)))
        {
            throw new MojoFailureException("Invalid path to the data file: " + data);
        }

        if (StringUtils.isBlank(keystore) || !Files.exists(Paths.get(keystore)))
        {
            throw new MojoFailureException("Invalid path to keystore file: " + keystore);
        }

        if (StringUtils.isBlank(alias))
        {
            throw new MojoFailureException("Invalid key alias: " + alias);
        }

        // Only null is rejected here, so an empty password passes, unlike the other parameters,
        // which may not be blank.
        if (keystorePassword == null)
        {
            throw new MojoFailureException("No keystore password given");
        }
    }

    /**
     * @return the public or the private key of the alias
     */
    protected Key getKey(boolean usePublic) throws KeyStoreException, FileNotFoundException
    {
        // The same password opens both the keystore and the chosen key. A new stream on the
        // keystore is opened on each call; usePublic set to true loads the public key, and false
        // loads the private one.
        final char[] password = keystorePassword.toCharArray();
        return usePublic ? KeyHandler.loadPub(alias, new FileInputStream(keystore), password)
                : KeyHandler.loadPrv(alias, new FileInputStream(keystore), password);
    }

}
