/*
 * Gathers named entries in memory and later writes them, in the order they were added, as one zip
 * file at a fixed path; addEntry may be called any number of times before export.
 */
package org.mule.tools.devkit.lic.security;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Entries collected in order, then written as one zip file at the bundle's path.
 */
public class ZippedBundle
{

    private final String path;

    /**
     * Insertion order decides zip order; adding a name again replaces its bytes but keeps its
     * first place.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    public ZippedBundle(String path)
    {
        this.path = path;
    }

    public void addEntry(String name, InputStream content) throws IOException
    {
        // Reads the stream to its end at once, so the caller may close it as soon as this returns.
        entries.put(name, IOUtils.toByteArray(content));
    }

    public void export() throws IOException
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path)))
        {
            for (Map.Entry<String, byte[]> entry : entries.entrySet())
            {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
    }
}
