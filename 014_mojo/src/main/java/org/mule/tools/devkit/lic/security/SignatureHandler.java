/*
 * Signs every byte of a stream with a private key and a named Signature algorithm, feeding the
 * data through in chunks so the whole input never has to fit in memory.
 */
package org.mule.tools.devkit.lic.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signs data with a private key.
 */
public class SignatureHandler
{

    /**
     * @return the signature of everything the stream holds, made with the algorithm, such as
     * SHA512withRSA
     */
    public static byte[] sign(InputStream data, PrivateKey key, String algorithm) throws GeneralSecurityException, IOException
    {
        final Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        final byte[] buffer = new byte[4096];
        // Reads until the end of the stream; the stream is left open for the caller to close.
        for (int read = data.read(buffer); read != -1; read = data.read(buffer))
        {
            signature.update(buffer, 0, read);
        }
        return signature.sign();
    }
}
