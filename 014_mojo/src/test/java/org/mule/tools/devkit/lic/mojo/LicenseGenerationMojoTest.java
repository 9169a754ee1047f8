/*
 * Runs the license goal, with fields set by reflection, against one keystore made for the whole
 * class. It then opens the zip named after the connector to check its info entry, its signature
 * and the names taken from the keystore file name. It also checks the MojoFailureException
 * messages for bad input.
 */
package org.mule.tools.devkit.lic.mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.MojoFailureException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.tools.devkit.lic.security.KeyHandler;

/**
 * Runs in the goal's working directory (target), where the keystore and the .lic lie.
 */
public class LicenseGenerationMojoTest
{

    @BeforeClass
    public static void vendorKeystore() throws Exception
    {
        // Its file name, acme-sales.jks, is what the inference test splits into a provider and a
        // connector.
        Keystores.create(new File("acme-sales.jks"), "acme-sales", "secret");
        // nothing to answer: a prompt reads the end of the input
        System.setIn(new ByteArrayInputStream(new byte[0]));
    }

    private static LicenseGenerationMojo license(String... namesAndValues) throws Exception
    {
        return Keystores.set(new LicenseGenerationMojo(), namesAndValues);
    }

    @Test
    public void writesTheSignedInfoOfAClient() throws Exception
    {
        license("keyStore", "acme-sales.jks", "keystorePassword", "secret", "client", "Globex", "providerName", "acme",
                "connectorName", "sales", "feature", "sales-feature", "daysToExpiration", "30", "validVersions", "[1.0.0,2.x.x)").execute();

        try (ZipFile lic = new ZipFile("sales.lic"))
        {
            final byte[] info = IOUtils.toByteArray(lic.getInputStream(lic.getEntry("sales.info")));
            final String text = new String(info, StandardCharsets.UTF_8);
            // expiration.date appears because daysToExpiration is 30, which is neither blank nor
            // -1.
            assertTrue(text, text.contains("client=Globex\n") && text.contains("feature=sales-feature\n")
                    && text.contains("expiration.date=") && text.contains("versions=[1.0.0,2.x.x)\n"));

            // Verifying the raw info bytes with the alias's certificate key proves that the goal
            // signed exactly those bytes with SHA512withRSA and the matching private key.
            final Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initVerify(KeyHandler.loadPub("acme-sales", new FileInputStream("acme-sales.jks"), "secret".toCharArray()));
            signature.update(info);
            assertTrue(signature.verify(IOUtils.toByteArray(lic.getInputStream(lic.getEntry("sales.sig")))));
        }
    }

    @Test
    public void infersTheNamesThatAreNotGivenFromTheKeystoreFileName() throws Exception
    {
        // A file left by the other test would pass the exists check, so it is removed to prove
        // that this run wrote it.
        new File("sales.lic").delete();
        license("keyStore", "acme-sales.jks", "keystorePassword", "secret", "client", "Globex", "feature", "f").execute();
        assertTrue(new File("sales.lic").exists());

        // Only connectorName is given here, yet the provider still matches the file name's first
        // part, so that part is taken from the file name alone.
        license("keyStore", "acme-sales.jks", "keystorePassword", "secret", "client", "Initech", "feature", "f", "connectorName", "sales").execute();
        try (ZipFile lic = new ZipFile("sales.lic"))
        {
            final String info = IOUtils.toString(lic.getInputStream(lic.getEntry("sales.info")), StandardCharsets.UTF_8);
            assertTrue(info, info.contains("provider=acme\n") && info.contains("client=Initech\n"));
        }
    }

    @Test
    public void refusesABlankClientAndVersionRangesThatAreNotMavenLike()
    {
        // Each case comes after the valid client pair, and set applies pairs in order, so the
        // case's value wins; a bare version, [3.10.0,) and [,4.0) are refused, while the first
        // test's [1.0.0,2.x.x) passes.
        final String[][] cases = {
                { "client", " ", "Invalid client name" },
                { "validVersions", "1.0.0", "Invalid version format 1.0.0. Version format should be maven-like, ie: [,3.0.0]" },
                { "validVersions", "[3.10.0,)", "Invalid version format [3.10.0,). Version format should be maven-like, ie: [,3.0.0]" },
                { "validVersions", "[,4.0)", "Invalid version format [,4.0). Version format should be maven-like, ie: [,3.0.0]" } };
        for (String[] invalid : cases)
        {
            try
            {
                license("keyStore", "acme-sales.jks", "keystorePassword", "secret", "client", "Globex", "feature", "f", invalid[0], invalid[1]).execute();
                // fail throws AssertionError, which is an Error, so the catch below can't swallow
                // it.
                fail(invalid[1] + " was accepted");
            }
            catch (Exception e)
            {
                assertTrue(e instanceof MojoFailureException);
                assertEquals(invalid[2], e.getMessage());
            }
        }
    }
}
