/*
 * Checks that the decrypt goal reverses KeyHandler.encrypt for data longer than one RSA block. It
 * does this first for data encrypted with the certificate's public key, then, with usePublic set,
 * for data encrypted with the private key; each time the plain text must reappear in the input
 * file's name plus .dec.
 */
package org.mule.tools.devkit.lic.mojo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.mule.tools.devkit.lic.security.KeyHandler;

public class FileDecryptMojoTest
{

    @Test
    public void decryptsWithThePrivateKeyOrWithThePublicOne() throws Exception
    {
        Keystores.create(new File("decrypt.jks"), "mule", "secret");
        // longer than one RSA block
        final String text = StringUtils.repeat("provider=acme\n", 40);

        // The text is 14 × 40 = 560 bytes, and a 2048-bit key takes 245 bytes per chunk, so it
        // becomes three 256-byte blocks, 768 bytes in all.
        final byte[] forPrivate = KeyHandler.encrypt(text.getBytes(StandardCharsets.UTF_8),
                KeyHandler.loadPub("mule", new FileInputStream("decrypt.jks"), "secret".toCharArray()));
        Files.write(new File("for-private.bin").toPath(), forPrivate);
        Keystores.set(new FileDecryptMojo(), "data", "for-private.bin", "keystore", "decrypt.jks", "alias", "mule",
                "keystorePassword", "secret").execute();
        assertEquals(text, new String(Files.readAllBytes(new File("for-private.bin.dec").toPath()), StandardCharsets.UTF_8));

        final byte[] forPublic = KeyHandler.encrypt(text.getBytes(StandardCharsets.UTF_8),
                KeyHandler.loadPrv("mule", new FileInputStream("decrypt.jks"), "secret".toCharArray()));
        Files.write(new File("for-public.bin").toPath(), forPublic);
        // usePublic makes the goal decrypt with the alias's public key, the other half of the pair
        // that encrypted this file.
        Keystores.set(new FileDecryptMojo(), "data", "for-public.bin", "keystore", "decrypt.jks", "alias", "mule",
                "keystorePassword", "secret", "usePublic", "true").execute();
        assertEquals(text, new String(Files.readAllBytes(new File("for-public.bin.dec").toPath()), StandardCharsets.UTF_8));
    }
}
