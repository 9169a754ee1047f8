/*
 * Holds the placeholder names and template resource names shared by the job config builders, plus
 * a helper that reads a template from the classpath as text. Each subclass fills a map keyed by
 * these names and passes it to StrSubstitutor, so each key must match a ${NAME} placeholder in the
 * template.
 */
package org.mule.tools.connectivity.jenkins.client.xmlBuilder;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class BasicXmlConfigBuilder {

    /**
     * Keys for ${...} placeholders. StrSubstitutor leaves a placeholder with no map entry
     * unchanged in the output.
     */
    protected static final String PROPERTIES = "PROPERTIES";
    protected static final String GITHUB_HTTP_URL = "GITHUB_HTTP_URL";
    protected static final String GITHUB_CONFIG = "GITHUB_CONFIG";
    protected static final String JDK_VERSION = "JDK_VERSION";
    protected static final String BUILDERS = "BUILDERS";
    protected static final String TRIGGERS = "TRIGGERS";
    protected static final String ENABLE_JCE_STEPS = "ENABLE_JCE_STEPS";
    protected static final String UNZIP_MULE_SHELL_STEP = "UNZIP_MULE_SHELL_STEP";
    protected static final String MULE_CONF_FOR_JCE_STEPS = "MULE_CONF_FOR_JCE_STEPS";
    protected static final String CONNECTOR_STEPS = "CONNECTOR_STEPS";
    protected static final String CTF_BUILD_STEP = "CTF_BUILD_STEP";
    protected static final String MAILER = "MAILER";
    protected static final String PUBLISHERS = "PUBLISHERS";
    protected static final String BUILD_WRAPPERS = "BUILD_WRAPPERS";

    protected static final String BASIC_TEMPLATE_XML = "basic-template.xml";
    protected static final String BYOC_BASIC_TEMPLATE_XML = "byoc-basic-template.xml";

    /**
     * Resolves the resource through the thread context class loader. On an IOException it prints
     * the stack trace and returns null rather than throwing.
     */
    protected static String getResourceAsString(String resource) {
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        String xml = null;
        try (InputStream is = classloader.getResourceAsStream(resource)) {
            xml = IOUtils.toString(is, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return xml;
    }

}
