/*
 * Reads RSA keys from a JKS keystore stream and runs RSA with PKCS#1 v1.5 padding over data of any
 * length, one doFinal per chunk. Both loaders go through load, which closes the caller's stream,
 * so each stream serves one lookup. Data encrypted with one key of a pair decrypts only with the
 * other key. In this package KeyStoreException means the local checked class; java.security's
 * exception of that name is a GeneralSecurityException, so it is caught and wrapped.
 */
package org.mule.tools.devkit.lic.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Loads keys from a Java keystore and encrypts or decrypts data with RSA, block by block, so that
 * data longer than one RSA block (such as an encoded public key) fits.
 */
public class KeyHandler
{

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    // bytes that PKCS#1 v1.5 padding takes from each block
    private static final int PADDING = 11;

    /**
     * The private key stored under the alias, protected by the keystore's password.
     */
    public static PrivateKey loadPrv(String alias, InputStream keystore, char[] password) throws KeyStoreException
    {
        try
        {
            // getKey gives null for an unknown alias, which then fails the instanceof check; the
            // store password also unlocks the key.
            final Key key = load(keystore, password).getKey(alias, password);
            if (!(key instanceof PrivateKey))
            {
                throw new KeyStoreException("No private key under the alias " + alias);
            }
            return (PrivateKey) key;
        }
        catch (GeneralSecurityException e)
        {
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    /**
     * The public key of the certificate stored under the alias.
     */
    public static PublicKey loadPub(String alias, InputStream keystore, char[] password) throws KeyStoreException
    {
        try
        {
            final Certificate certificate = load(keystore, password).getCertificate(alias);
            if (certificate == null)
            {
                throw new KeyStoreException("No certificate under the alias " + alias);
            }
            return certificate.getPublicKey();
        }
        catch (GeneralSecurityException e)
        {
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    public static byte[] encrypt(byte[] data, Key key) throws GeneralSecurityException
    {
        // For a 2048-bit key each chunk is at most 256 - 11 = 245 bytes.
        return apply(Cipher.ENCRYPT_MODE, data, key, size(key) - PADDING);
    }

    public static byte[] decrypt(byte[] data, Key key) throws GeneralSecurityException
    {
        // Ciphertext is read back as whole 256-byte blocks for a 2048-bit key, one block for each
        // chunk that encrypt wrote.
        return apply(Cipher.DECRYPT_MODE, data, key, size(key));
    }

    private static byte[] apply(int mode, byte[] data, Key key, int blockLength) throws GeneralSecurityException
    {
        final Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, key);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty data skips the loop and gives an empty array; doFinal resets the cipher, so one
        // init serves every chunk.
        for (int offset = 0; offset < data.length; offset += blockLength)
        {
            final byte[] block = cipher.doFinal(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + blockLength)));
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    // the RSA block length in bytes
    private static int size(Key key)
    {
        // Rounds bits up to bytes, for example (2048 + 7) / 8 = 256; a key that is not an RSAKey
        // fails the cast.
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static KeyStore load(InputStream keystore, char[] password) throws GeneralSecurityException, KeyStoreException
    {
        try (InputStream in = keystore)
        {
            final KeyStore store = KeyStore.getInstance("JKS");
            store.load(in, password);
            return store;
        }
        catch (IOException e)
        {
            // JKS also reports a wrong store password as an IOException, so that case ends here
            // too.
            throw new KeyStoreException("Failed to read the keystore: " + e.getMessage(), e);
        }
    }
}
