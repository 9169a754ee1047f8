/*
 * Maven goal that builds a key bundle named providerName-connectorName.key. initialise checks the
 * names and that both keystore paths exist. The private key under alias "mule" is loaded from the
 * muleKS keystore, and the vendor public key under alias keyName from the vendor keystore. The
 * encoded vendor public key and an info template are each encrypted with that private key, and
 * both are exported as .pub and .info entries. Both keystore passwords are read only through
 * System.console, so the goal needs an interactive terminal. keyName must be set before
 * getVendorsPublicKey runs, because it is the alias looked up there.
 */
package org.mule.tools.devkit.lic.mojo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.mule.tools.devkit.lic.security.KeyHandler;
import org.mule.tools.devkit.lic.security.KeyStoreException;
import org.mule.tools.devkit.lic.security.ZippedBundle;
import org.mule.tools.devkit.lic.template.VendorInfoTemplate;

/**
 * Goal which creates an info file and an encrypted copy of the vendor's public key, both encrypted with MuleSoft's private key.
 */
@Mojo(name = "vendorkey", requiresProject = false)
public class VendorKeyGenerationMojo extends AbstractMojo
{

    /**
     * Path to MuleSoft keystore.
     */
    @Parameter(required = false, property = "mule.keystore")
    private String muleKS;

    /**
     * Path to vendor keystore.
     */
    @Parameter(required = false, property = "vendor.keystore")
    private String vendorKS;

    /**
     * Provider name.
     */
    @Parameter(required = true, property = "provider.name")
    private String providerName;

    /**
     * Connector name.
     */
    @Parameter(required = true, property = "connector.name")
    private String connectorName;

    /**
     * Contact e-mail.
     */
    @Parameter(required = true, property = "contact.email")
    private String email;

    /**
     * Contact message.
     */
    @Parameter(required = true, property = "contact.msg")
    private String contactMsg;


    /**
     * Number of days until the key expires.
     */
    @Parameter(required = false, property = "days.to.expire", defaultValue = "-1")
    private String daysToExpiration;

    /**
     * Versions that this key is valid for.
     */
    @Parameter(required = false, property = "versions", defaultValue = "")
    private String validVersions;

    // will be composed as providerName-connectorName
    private String keyName;

    /**
     * Main method of the Mojo.
     *
     * @throws MojoFailureException if there is a failure during encryption.
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // initialise rejects blank names first, so keyName is never built from a missing name.
        initialise();
        // will be composed as providerName-connectorName
        keyName = providerName + "-" + connectorName;

        try
        {
            // The muleKS password is asked for before the vendor password, since this call runs
            // before getVendorsPublicKey.
            final PrivateKey mulePrivateKey = getMulePrivateKey();

            // Provider acme and connector crm produce acme-crm.key in the current directory.
            final ZippedBundle bundle = new ZippedBundle(Paths.get(keyName + ".key").toString());

            // include encrypted key using MuleSoft private key
            final byte[] encryptedPub = KeyHandler.encrypt(getVendorsPublicKey().getEncoded(), mulePrivateKey);
            bundle.addEntry(keyName.concat(".pub"), new ByteArrayInputStream(encryptedPub));

            // include encrypted info file using MuleSoft private key
            final byte[] encryptedInfo = KeyHandler.encrypt(buildInfo(), mulePrivateKey);
            bundle.addEntry(keyName.concat(".info"), new ByteArrayInputStream(encryptedInfo));

            bundle.export();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Unlike the other goals, the failure message carries the cause's message.
            throw new MojoFailureException("Failed to create a connector key using the given keystore: " + e.getMessage());
        }
    }

    private byte[] buildInfo()
    {
        return new VendorInfoTemplate(providerName, connectorName, daysToExpiration, validVersions, email, contactMsg).build();
    }

    private PublicKey getVendorsPublicKey() throws KeyStoreException
    {
        // With no console, System.console() is null. The call is outside the try below, so its
        // exception goes straight to the catch in execute and is reported as a failed key
        // creation.
        final char[] password = System.console().readPassword("* Enter Vendor's keystore password: ");

        try
        {
            // The vendor keystore must hold an entry under the alias provider-connector, for
            // example acme-crm.
            return KeyHandler.loadPub(keyName, new FileInputStream(vendorKS), password);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new KeyStoreException("Failed to retrieve Public Key from keystore " + vendorKS + ": " + e.getMessage());
        }
    }

    private PrivateKey getMulePrivateKey() throws KeyStoreException
    {
        final char[] password = System.console().readPassword("* Enter MuleSoft keystore password: ");

        try
        {
            // The private key is always taken from the fixed alias "mule".
            return KeyHandler.loadPrv("mule", new FileInputStream(muleKS), password);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new KeyStoreException("Failed to retrieve Private Key from KeyStore " + muleKS + ": " + e.getMessage());
        }
    }

    private void initialise() throws MojoFailureException
    {
        if (StringUtils.isBlank(providerName))
        {
            throw new MojoFailureException("Invalid vendor name: " + providerName);
        }

        if (StringUtils.isBlank(connectorName))
        {
            throw new MojoFailureException("Invalid connector name: " + connectorName);
        }

        // Both keystore paths must exist before any password is asked for.
        if (!Files.exists(Paths.get(muleKS)))
        {
            throw new MojoFailureException("Invalid path to MuleSoft keystore file: " + muleKS);
        }

        if (!Files.exists(Paths.get(vendorKS)))
        {
            throw new MojoFailureException("Invalid path to " + providerName + " keystore file: " + vendorKS);
        }

        // daysToExpiration defaults to "-1" through its parameter, and null is turned into "" here
        // so the info template never receives null.
        daysToExpiration = daysToExpiration == null ? "" : daysToExpiration;
        validVersions = validVersions == null ? "" : validVersions;

    }

}
