/*
 * Builds the UTF-8 text of a license info file from five strings, one key=value line each; the
 * creation and expiration lines come from dates, which the vendor info template also calls.
 */
package org.mule.tools.devkit.lic.template;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;

/**
 * The info file of a license: plain key=value lines.
 */
public class LicenseInfoTemplate
{

    private final String feature;
    private final String provider;
    private final String client;
    private final String daysToExpiration;
    private final String validVersions;

    public LicenseInfoTemplate(String feature, String provider, String client, String daysToExpiration, String validVersions)
    {
        this.feature = feature;
        this.provider = provider;
        this.client = client;
        this.daysToExpiration = daysToExpiration;
        this.validVersions = validVersions;
    }

    public byte[] build()
    {
        return ("feature=" + feature + "\n"
                + "provider=" + provider + "\n"
                + "client=" + client + "\n"
                + dates(daysToExpiration)
                + "versions=" + validVersions + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The creation date, and the expiration date that the days give; none when they are blank or
     * -1.
     */
    static String dates(String daysToExpiration)
    {
        final LocalDate today = LocalDate.now();
        String dates = "creation.date=" + today + "\n";
        // Blank, null or -1 (surrounding spaces ignored) means no expiration line; a value that is
        // not a whole number makes parseLong throw NumberFormatException.
        if (!StringUtils.isBlank(daysToExpiration) && !"-1".equals(daysToExpiration.trim()))
        {
            // For example " 30 " adds thirty days to today, printed in ISO form as year-month-day.
            dates += "expiration.date=" + today.plusDays(Long.parseLong(daysToExpiration.trim())) + "\n";
        }
        return dates;
    }
}
