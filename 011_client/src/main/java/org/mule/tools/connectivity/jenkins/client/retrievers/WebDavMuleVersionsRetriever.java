/*
 * Lists a WebDAV folder with one PROPFIND and keeps only the enterprise standalone 3.x
 * distributions of at least a given version, returned oldest first. setWebdavUrl must be called
 * before getEEMule3xList, because listFolder builds its request from that field. listFolder
 * authenticates with the user and password given at construction, reads the href of each entry in
 * the multistatus answer, and returns the decoded last path segment of each. Versions are compared
 * as numbers, part by part, never as strings.
 */
package org.mule.tools.connectivity.jenkins.client.retrievers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Lists the Mule distributions of a WebDAV folder: the enterprise 3.x ones
 * (mule-ee-distribution-standalone-3.7.0.zip) from a minimum version on, each named as its zip
 * file without ".zip".
 */
public class WebDavMuleVersionsRetriever
{

    /**
     * Matches the whole file name and requires exactly three numeric version parts. A 3.7.0 zip is
     * therefore taken, while a name with a suffix after the version, or a 4.x version, is not.
     */
    private static final Pattern EE_MULE_3 = Pattern.compile("mule-ee-distribution-standalone-(3\\.\\d+\\.\\d+)\\.zip");

    private final String user;
    private final String password;
    private String webdavUrl;

    public WebDavMuleVersionsRetriever(String user, String password)
    {
        this.user = user;
        this.password = password;
    }

    public void setWebdavUrl(String webdavUrl)
    {
        this.webdavUrl = webdavUrl;
    }

    /**
     * @return the names of the enterprise 3.x distributions whose version is minVersion or later,
     * oldest first
     */
    public List<String> getEEMule3xList(String minVersion)
    {
        List<String> distributions = new ArrayList<String>();
        for (String file : listFolder())
        {
            Matcher matcher = EE_MULE_3.matcher(file);
            // minVersion must be made of dot-separated integers, or parseInt throws
            // NumberFormatException. Missing parts count as 0, so "3.7" compares equal to "3.7.0"
            // and lets 3.7.0 through.
            if (matcher.matches() && compareVersions(matcher.group(1), minVersion) >= 0)
            {
                // Removing the four characters of ".zip" leaves a name whose text after the last
                // hyphen is the version, which version() reads back for the sort.
                distributions.add(file.substring(0, file.length() - ".zip".length()));
            }
        }
        distributions.sort((a, b) -> compareVersions(version(a), version(b)));
        return distributions;
    }

    private static String version(String name)
    {
        // For a name ending in -3.9.1 this returns 3.9.1.
        return name.substring(name.lastIndexOf('-') + 1);
    }

    private static int compareVersions(String version, String other)
    {
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++)
        {
            // Only the sign of the result matters. For 3.10.0 against 3.9.1 the first parts differ
            // by 0 and the second by 10 - 9 = 1, so 3.10.0 sorts after 3.9.1; a string comparison
            // would put it first.
            int difference = (i < parts.length ? Integer.parseInt(parts[i]) : 0) - (i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0);
            if (difference != 0)
            {
                return difference;
            }
        }
        return 0;
    }

    /**
     * The names of the files of the folder, asked with a WebDAV PROPFIND of depth 1.
     */
    private List<String> listFolder()
    {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
        // HttpClient has no PROPFIND request class, so an anonymous HttpRequestBase supplies the
        // method name. The request carries no body.
        HttpRequestBase propfind = new HttpRequestBase()
        {
            @Override
            public String getMethod()
            {
                return "PROPFIND";
            }
        };
        propfind.setURI(URI.create(webdavUrl));
        // Depth 1 asks only for the folder and its direct children. The folder's own entry also
        // comes back; when its href ends with a slash, its last segment is empty and matches no
        // distribution.
        propfind.setHeader("Depth", "1");

        // useSystemProperties makes the client take proxy and similar settings from the JVM system
        // properties. Try-with-resources closes the client on every path.
        try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().setDefaultCredentialsProvider(credentials).build())
        {
            HttpResponse response = client.execute(propfind);
            // Only 207 Multi-Status carries the listing. Any other status, such as one for wrong
            // credentials or a wrong folder, fails the call.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_MULTI_STATUS)
            {
                throw new IllegalStateException("Listing " + webdavUrl + " answered " + response.getStatusLine());
            }
            List<String> files = new ArrayList<String>();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required here: without it getElementsByTagNameNS finds no
            // DAV: href elements and the list comes back empty.
            factory.setNamespaceAware(true);
            try (InputStream body = response.getEntity().getContent())
            {
                NodeList hrefs = factory.newDocumentBuilder().parse(body).getElementsByTagNameNS("DAV:", "href");
                for (int i = 0; i < hrefs.getLength(); i++)
                {
                    String href = hrefs.item(i).getTextContent().trim();
                    // Hrefs are percent-encoded paths, so the last segment is decoded as UTF-8
                    // before the pattern is matched against it.
                    files.add(URLDecoder.decode(href.substring(href.lastIndexOf('/') + 1), StandardCharsets.UTF_8.name()));
                }
            }
            return files;
        }
        catch (IOException | ParserConfigurationException | SAXException e)
        {
            // Every failure surfaces as an unchecked IllegalStateException that names the folder
            // URL, so getEEMule3xList declares no checked exceptions.
            throw new IllegalStateException("Failed to list the distributions of " + webdavUrl + ": " + e.getMessage(), e);
        }
    }
}
