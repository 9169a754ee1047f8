/*
 * Checked exception that KeyHandler throws when a keystore can't be read or holds no suitable
 * entry under an alias.
 */
package org.mule.tools.devkit.lic.security;

/**
 * A key could not be read from a keystore.
 */
public class KeyStoreException extends Exception
{

    private static final long serialVersionUID = 1L;

    public KeyStoreException(String message)
    {
        super(message);
    }

    public KeyStoreException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
