/*
 * Builds two keystores, runs the vendor key goal in a child JVM through main, then checks that
 * both entries of the acme-sales.key zip decrypt with the mule keystore's public key.
 */
package org.mule.tools.devkit.lic.mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.mule.tools.devkit.lic.security.KeyHandler;

/**
 * The goal reads its passwords from the console, so it runs in a child JVM inside a pseudo-terminal
 * (util-linux script), which is given the two passwords.
 */
public class VendorKeyGenerationMojoTest
{

    public static void main(String[] args) throws Exception
    {
        // daysToExpiration -1 keeps expiration.date out of the info, and validVersions is left
        // blank.
        Keystores.set(new VendorKeyGenerationMojo(), "muleKS", "mule.jks", "vendorKS", "acme-sales-vendor.jks", "providerName", "acme",
                "connectorName", "sales", "email", "sales@acme.test", "contactMsg", "Write to us", "daysToExpiration", "-1",
                "validVersions", "").execute();
    }

    @Test
    public void encryptsTheVendorsPublicKeyAndInfoWithTheMuleKey() throws Exception
    {
        Keystores.create(new File("mule.jks"), "mule", "mule-secret");
        Keystores.create(new File("acme-sales-vendor.jks"), "acme-sales", "vendor-secret");
        // Removing the old key file means the zip opened below was written by this run.
        new File("acme-sales.key").delete();

        final String java = System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path") + " " + getClass().getName();
        // script -qec runs the command on a pseudo-terminal, quietly, returns the child's exit
        // code and sends its log to /dev/null; stderr joins stdout.
        final Process script = new ProcessBuilder("script", "-qec", java, "/dev/null").redirectErrorStream(true).start();
        try (OutputStream in = script.getOutputStream())
        {
            // One password per line; closing the stream then gives the child end of input.
            in.write("mule-secret\nvendor-secret\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the output to its end before waiting keeps a full pipe from blocking the child,
        // and the text becomes the failure message.
        final String output = IOUtils.toString(script.getInputStream(), StandardCharsets.UTF_8);
        assertTrue(output, script.waitFor(60, TimeUnit.SECONDS) && script.exitValue() == 0);

        try (ZipFile key = new ZipFile("acme-sales.key"))
        {
            final PublicKey mule = KeyHandler.loadPub("mule", new FileInputStream("mule.jks"), "mule-secret".toCharArray());
            final byte[] vendorKey = KeyHandler.decrypt(IOUtils.toByteArray(key.getInputStream(key.getEntry("acme-sales.pub"))), mule);
            // An encoded 2048-bit public key is 294 bytes, more than one 245-byte chunk, so equal
            // lengths show that the multi-block round trip worked.
            assertEquals(KeyHandler.loadPub("acme-sales", new FileInputStream("acme-sales-vendor.jks"), "vendor-secret".toCharArray()).getEncoded().length,
                    vendorKey.length);
            final String info = new String(KeyHandler.decrypt(IOUtils.toByteArray(key.getInputStream(key.getEntry("acme-sales.info"))), mule),
                    StandardCharsets.UTF_8);
            assertTrue(info, info.contains("provider=acme\nconnector=sales\n") && !info.contains("expiration.date"));
        }
    }
}
