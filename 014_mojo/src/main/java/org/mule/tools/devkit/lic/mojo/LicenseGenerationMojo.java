/*
 * Maven goal that builds a signed license bundle for a connector. Missing parameters are asked for
 * on the terminal, and initialise then checks them. The vendor private key stored under the alias
 * providerName-connectorName is loaded from the keystore. The license info bytes are signed with
 * SHA512withRSA, and a zip named after the connector is exported holding the plain .info entry and
 * its .sig entry. Prompts use System.console when one exists and otherwise a reader on System.in.
 * execute composes keyName only after initialise, because the provider and connector names may
 * only be known after prompting or after parsing the keystore file name.
 */
package org.mule.tools.devkit.lic.mojo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.mule.tools.devkit.lic.security.KeyHandler;
import org.mule.tools.devkit.lic.security.SignatureHandler;
import org.mule.tools.devkit.lic.security.ZippedBundle;
import org.mule.tools.devkit.lic.template.LicenseInfoTemplate;

/**
 * Goal which creates an info file and a signed header using the vendor's private key.
 */
@Mojo(name = "license", requiresProject = false)
public class LicenseGenerationMojo extends AbstractMojo
{

    /**
     * Path to vendor keystore.
     */
    @Parameter(required = false, property = "vendor.keystore")
    private String keyStore;

    /**
     * Vendor's keystore password.
     */
    @Parameter(required = false, property = "keystore.password")
    private String keystorePassword;

    /**
     * Client which will be accessing this or these connectors.
     */
    @Parameter(required = false, property = "client")
    private String client;

    /**
     * Provider name as it appears on @RequiresEntitlement annotation.
     */
    @Parameter(required = false, property = "entitlement.provider")
    private String providerName;

    /**
     * Connector name as it appears on @Connector \"name\" attribute.
     */
    @Parameter(required = false, property = "connector.name")
    private String connectorName;

    /**
     * Feature name as it appears on @RequiresEntitlement .
     */
    @Parameter(required = false, property = "entitlement.name")
    private String feature;

    /**
     * Number of days since license is created until it expires.
     */
    @Parameter(required = false, property = "days.to.expire")
    private String daysToExpiration;

    /**
     * Versions that this license is valid for, ie: [,2.1.7) where 2.1.7 is not included.
     */
    @Parameter(required = false, property = "versions")
    private String validVersions;

    // will be composed as providerName-connectorName
    private String keyName;

    /**
     * A single reader over System.in serves every prompt, so input it has already buffered for one
     * answer is still there for the next prompt when answers are piped in.
     */
    private BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Main method of the Mojo.
     *
     * @throws MojoFailureException if there is a failure during license generation.
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        initialise();
        // will be composed as providerName-connectorName
        keyName = providerName + "-" + connectorName;

        try
        {
            // The password is asked for only when keystore.password was not given.
            char[] password = readKeyStorePassword().toCharArray();
            final PrivateKey privateKey = KeyHandler.loadPrv(keyName, new FileInputStream(keyStore), password);
            // A relative name, so connector crm produces crm.lic in the current directory.
            final ZippedBundle bundle = new ZippedBundle(Paths.get(connectorName + ".lic").toString());

            // daysToExpiration and validVersions may be empty strings here, since initialise turns
            // null into "".
            final byte[] license = new LicenseInfoTemplate(feature, providerName, client, daysToExpiration, validVersions).build();

            // include unencrypted info
            bundle.addEntry(connectorName.concat(".info"), new ByteArrayInputStream(license));

            // include signed info
            final byte[] signedData = SignatureHandler.sign(new ByteArrayInputStream(license), privateKey, "SHA512withRSA");
            bundle.addEntry(connectorName.concat(".sig"), new ByteArrayInputStream(signedData));

            bundle.export();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // These values only show when Maven runs with debug logging enabled.
            getLog().debug("- client: " + client);
            getLog().debug("- feature: " + feature);
            getLog().debug("- keyName: " + keyName);
            getLog().debug("- keystore: " + keyStore);
            getLog().debug("- providerName: " + providerName);
            getLog().debug("- connectorName: " + connectorName);
            getLog().debug("- validVersions: " + validVersions);
            getLog().debug("- daysToExpiration: " + daysToExpiration);

            throw new MojoFailureException("Failed to create a license using the keystore " + keyStore + "and the provided data: " + e.getMessage());
        }
    }

    /**
     * The order matters. The keystore path comes first because parseEntitlementInfoFromKeystore
     * derives missing names from it, and the later read calls then prompt only for names that are
     * still blank. Each read call stores a non-blank value without prompting again; a blank answer
     * makes the matching check fail.
     */
    private void initialise() throws MojoFailureException
    {
        // readKeyStore may prompt. A null or blank answer fails before the File check runs, and a
        // path that does not exist fails too.
        if (StringUtils.isBlank(readKeyStore()) || !new File(keyStore).exists())
        {
            throw new MojoFailureException("Invalid path to vendor keyStore");
        }

        // Parsing runs only when at least one of the two names is missing.
        if (StringUtils.isBlank(providerName) || StringUtils.isBlank(connectorName)) {
            parseEntitlementInfoFromKeystore();
        }

        if (StringUtils.isBlank(readClient()))
        {
            throw new MojoFailureException("Invalid client name");
        }

        if (StringUtils.isBlank(readVendorName()))
        {
            throw new MojoFailureException("Invalid vendor name");
        }

        if (StringUtils.isBlank(readFeature()))
        {
            throw new MojoFailureException("Invalid feature id");
        }

        if (StringUtils.isBlank(readConnectorName()))
        {
            throw new MojoFailureException("Invalid license name");
        }

        // A null value becomes "", so later string use and the isBlank test below never see null.
        daysToExpiration = daysToExpiration == null ? "" : daysToExpiration;

        validVersions = validVersions == null ? "" : validVersions;
        if (!StringUtils.isBlank(validVersions))
        {
            // Groups are the opening bracket or parenthesis, the lower bound (no commas), the
            // upper bound and the closing bracket. For "[,2.1.7)" group 2 is "" and group 3 is
            // "2.1.7"; a value without a comma, such as "2.1.7", fails here.
            final Matcher rangeMatcher = Pattern.compile("(\\[|\\()([^,]*),(.*)(\\]|\\))").matcher(validVersions);
            if (!rangeMatcher.matches())
            {
                throw new MojoFailureException("Invalid version format " + validVersions + ". Version format should be maven-like, ie: [,3.0.0]");
            }

            // Major must be one digit, and minor and patch a digit or x, with an optional suffix
            // ending in SNAPSHOT. So "3.0.0", "2.1.x" and "3.0.0-SNAPSHOT" pass, but "10.0.0" and
            // "3.0" fail.
            final Pattern versionPattern = Pattern.compile("^([0-9])\\.([0-9]|x)\\.([0-9]|x)\\-?(.*SNAPSHOT)?$");
            // An empty bound means that side of the range is open and is not checked.
            if (!StringUtils.isBlank(rangeMatcher.group(2)) && !versionPattern.matcher(rangeMatcher.group(2)).matches())
            {
                throw new MojoFailureException("Invalid version format " + validVersions + ". Version format should be maven-like, ie: [,3.0.0]");
            }

            if (!StringUtils.isBlank(rangeMatcher.group(3)) && !versionPattern.matcher(rangeMatcher.group(3)).matches())
            {
                throw new MojoFailureException("Invalid version format " + validVersions + ". Version format should be maven-like, ie: [,3.0.0]");
            }
        }
    }

    /**
     * Returns the field, asking once when it is blank, and keeps the answer so later calls return
     * it without prompting. The other read methods follow the same rule for their own fields.
     */
    public String readKeyStore() throws MojoFailureException
    {
        if (StringUtils.isBlank(this.keyStore))
        {
            this.keyStore = (readLine("* Enter the Path to the vendor keystore (.jks) file: "));
        }
        return this.keyStore;
    }

    public String readClient() throws MojoFailureException
    {
        if (StringUtils.isBlank(this.client))
        {
            this.client = (readLine("* Enter the name of the client whom will receive this license: "));
        }
        return this.client;
    }

    /**
     * The vendor name asked for here is the same providerName used in the keystore alias and the
     * license info.
     */
    public String readVendorName() throws MojoFailureException
    {
        if (StringUtils.isBlank(this.providerName))
        {
            this.providerName = (readLine("* Enter the name of the provider of the Entitlement as it appears in the @RequiresEntitlement annotation: "));
        }
        return this.providerName;
    }

    public String readFeature() throws MojoFailureException
    {
        if (StringUtils.isBlank(this.feature))
        {
            this.feature = (readLine("* Enter the name of the Entitlement as it appears in the @RequiresEntitlement annotation: "));
        }
        return this.feature;
    }

    public String readConnectorName() throws MojoFailureException
    {
        if (StringUtils.isBlank(this.connectorName))
        {
            this.connectorName = (readLine("* Enter the name of the Connector as it appears in the @Connector \"name\" attribute: "));
        }
        return this.connectorName;
    }

    /**
     * Without a console the password is read like any other line from System.in, so it is not
     * masked.
     */
    private String readKeyStorePassword() throws MojoFailureException
    {
        if (StringUtils.isBlank(this.keystorePassword))
        {
            this.keystorePassword = (readPassword("* Enter keystore password: "));
        }
        return this.keystorePassword;
    }

    private String readLine(String promptMessage) throws MojoFailureException
    {
        // System.console() is null when input or output is redirected, for example under an IDE or
        // with piped input.
        return System.console() == null ? readLineFromBufferedReader(promptMessage) : readLineFromConsole(promptMessage);
    }

    private String readPassword(String promptMessage) throws MojoFailureException
    {
        return System.console() == null ? readLineFromBufferedReader(promptMessage) : readPasswordFromConsole(promptMessage);
    }


    private String readLineFromConsole(String promptMessage)
    {
        // Console.readLine gives null at end of input and StringUtils.trim keeps null, so callers
        // see a missing value that isBlank rejects.
        return StringUtils.trim(System.console().readLine(promptMessage));
    }

    private String readLineFromBufferedReader(String promptMessage) throws MojoFailureException
    {
        try
        {
            System.out.print(promptMessage);
            System.out.flush();
            // reader.readLine also yields null at end of input, which passes through trim
            // unchanged.
            return StringUtils.trim(reader.readLine());
        }
        catch (IOException e)
        {
            throw new MojoFailureException("There was an error reading user input.");
        }
    }

    private String readPasswordFromConsole(String promptMessage)
    {
        // Unlike line input, the password is not trimmed, so leading and trailing spaces stay part
        // of it.
        return new String(System.console().readPassword(promptMessage));
    }

    /**
     * Fills in whichever of providerName and connectorName is blank from the keystore path, which
     * is expected to look like provider-connector.jks. Leaving a name blank on any parse problem
     * lets the read calls in initialise prompt for it instead.
     */
    private void parseEntitlementInfoFromKeystore() {
        if (StringUtils.isBlank(keyStore)) {
            return;
        }

        if (StringUtils.isBlank(providerName) && StringUtils.isBlank(connectorName)) {
            getLog().debug("Loading providerName and connectorName from keystore file");
            // The split covers the whole path string. "acme-crm.jks" gives acme and crm, while
            // "keys/acme-crm.jks" gives provider "keys/acme". A path with no hyphen or with two
            // pairs or more leaves both names blank.
            final String[] names = StringUtils.split(keyStore, "-");
            if (names == null || names.length != 2) {
                getLog().debug("Failed to infer provider and connector names. Too many parts separated by '-'");
                return;
            }

            providerName = names[0];
            connectorName = names[1].replace(".jks", "");
        } else if (!StringUtils.isBlank(providerName)){
            getLog().debug("Loading connectorName from keystore file");
            // With provider acme, "acme-crm.jks" loses "acme-" and ".jks", giving connector crm.
            connectorName = StringUtils.replace(keyStore, providerName + "-", "").replace(".jks", "");
        } else {
            getLog().debug("Loading providerName from keystore file");
            // With connector crm, "acme-crm.jks" loses "-crm" and ".jks", giving provider acme.
            providerName = StringUtils.replace(keyStore, "-" + connectorName, "").replace(".jks", "");
        }
    }

}
