/*
 * Builds the UTF-8 text of a vendor key info file: provider, connector, the shared date lines,
 * versions and contact details, one key=value line each.
 */
package org.mule.tools.devkit.lic.template;

import java.nio.charset.StandardCharsets;

/**
 * The info file of a vendor key: plain key=value lines.
 */
public class VendorInfoTemplate
{

    private final String provider;
    private final String connector;
    private final String daysToExpiration;
    private final String validVersions;
    private final String email;
    private final String contactMsg;

    public VendorInfoTemplate(String provider, String connector, String daysToExpiration, String validVersions, String email, String contactMsg)
    {
        this.provider = provider;
        this.connector = connector;
        this.daysToExpiration = daysToExpiration;
        this.validVersions = validVersions;
        this.email = email;
        this.contactMsg = contactMsg;
    }

    public byte[] build()
    {
        // Uses the same expiration rule as a license, so days of -1 leave out expiration.date,
        // which the vendor key test checks; a blank versions value gives an empty versions= line.
        return ("provider=" + provider + "\n"
                + "connector=" + connector + "\n"
                + LicenseInfoTemplate.dates(daysToExpiration)
                + "versions=" + validVersions + "\n"
                + "contact.email=" + email + "\n"
                + "contact.message=" + contactMsg + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
